precision mediump float;
uniform sampler2D tex;
uniform vec4 skyshade;
varying vec2 uv;
void main()
{
	gl_FragColor = texture2D(tex, uv) * skyshade;
}
