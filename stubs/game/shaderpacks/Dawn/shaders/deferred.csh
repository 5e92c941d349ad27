#version 120
layout(local_size_x = 8, local_size_y = 8) in;
const ivec3 workGroups = ivec3(1, 1, 1);
layout(rgba8) uniform image2D colorimg0;

void main() {
    imageStore(colorimg0, ivec2(gl_GlobalInvocationID.xy), vec4(1.0));
}
