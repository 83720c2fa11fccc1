attribute vec3 position;
attribute vec2 texturec;
uniform mat4 projection;
uniform mat4 modelview;
uniform vec4 center;
varying vec2 uv;
void main()
{
	uv = texturec;
	gl_Position = projection * modelview * vec4(position + center.xyz, 1.0);
}
