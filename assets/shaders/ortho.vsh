attribute vec3 position;
attribute vec2 texturec;
uniform mat4 projection;
varying vec2 uv;
void main()
{
	uv = texturec;
	gl_Position = projection * vec4(position, 1.0);
}
