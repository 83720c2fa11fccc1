precision mediump float;
uniform sampler2D tex;
uniform vec4 anicol;
uniform vec4 fogcol;
varying vec2 uv;
varying float light;
void main()
{
	vec4 c = texture2D(tex, uv);
	gl_FragColor = vec4(c.rgb * light + anicol.rgb + fogcol.rgb * 0.1, c.a + anicol.a);
}
