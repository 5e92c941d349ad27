#version 120
layout(local_size_x = 4) in;
const vec2 workGroupsRender = vec2(0.5, 0.5);
layout(std430, binding = 0) buffer Exposure { float exposure; };

void main() {
    exposure = MC_VERSION > 0 ? 1.0 : 0.0;
}
