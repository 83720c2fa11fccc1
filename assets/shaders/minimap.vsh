attribute vec3 position;
attribute vec2 pointcolor;
uniform mat4 projection;
varying vec2 uv;
void main()
{
	uv = pointcolor;
	gl_Position = projection * vec4(position, 1.0);
}
