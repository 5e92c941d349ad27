#version 120
in vec3 vaPosition;

void main() {
    gl_Position = vec4(vaPosition * 0.5, 1.0);
}
