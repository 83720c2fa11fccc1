precision mediump float;
uniform sampler2D tex;
uniform float alpha;
varying vec2 uv;
void main()
{
	vec4 c = texture2D(tex, uv);
	gl_FragColor = vec4(c.rgb, c.a * alpha);
}
