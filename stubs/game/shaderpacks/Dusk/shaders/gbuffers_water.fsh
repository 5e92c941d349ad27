#version 120
const float drynessHalflife = 70.0; // a constant with a comment
out vec4 color;

void main() {
    color = vec4(0.1, 0.3, 0.6, drynessHalflife / 100.0);
}
