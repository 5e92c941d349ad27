#version 120
const float sunPathRotation = -40.0;
in vec3 vaPosition;
out vec2 texcoord;

void main() {
    texcoord = vaPosition.xy * 0.5 + 0.5;
    gl_Position = vec4(vaPosition, 1.0);
}
