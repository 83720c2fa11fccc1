attribute vec3 position;
attribute vec2 texturec;
uniform mat4 projection;
uniform mat4 modelview;
varying vec2 uv;
void main()
{
	uv = texturec;
	gl_Position = projection * modelview * vec4(position, 1.0);
}
