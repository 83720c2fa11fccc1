attribute vec3 position;
attribute vec3 normal;
attribute vec2 texturec;
uniform mat4 projection;
uniform mat4 modelview;
uniform vec4 objectpos;
uniform vec2 texcell;
uniform vec4 lightpos;
varying vec2 uv;
varying float light;
void main()
{
	uv = texturec + texcell;
	light = 0.5 + 0.5 * max(dot(normal, normalize(lightpos.xyz + vec3(0.0, 1.0, 0.0))), 0.0);
	gl_Position = projection * modelview * vec4(position + objectpos.xyz, 1.0);
}
