#version 150

uniform sampler2D InSampler;
uniform sampler2D PreviousSampler;

in vec2 texCoord;

out vec4 fragColor;

// Each frame keeps 60% of the blended frames before it, so moving edges leave a fading trail.
void main() {
    vec4 current = texture(InSampler, texCoord);
    vec4 previous = texture(PreviousSampler, texCoord);
    fragColor = vec4(mix(current.rgb, previous.rgb, 0.6), 1.0);
}
