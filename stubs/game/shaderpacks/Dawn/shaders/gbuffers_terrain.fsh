#version 120
const int shadowMapResolution = 1024; // [512 1024 2048]
const float ambientOcclusionLevel = 0.8;
in vec2 texcoord;
out vec4 color;

void main() {
    color = vec4(texcoord, ambientOcclusionLevel, 1.0);
}
