/*
 * Builds the extra 360 video programs as ShaderProgram objects that hold GLSL source; getAll
 * returns a new list on each call, holding only the stereo program.
 */
package co.brivalix.shaders;

import java.util.ArrayList;
import java.util.List;

/**
 * 360 video programs besides the hand-written mono ones in ShaderLibrary. Names must differ from
 * "360Video" and "360VideoWindow", which registration order would let these replace.
 */
public class Video360Shaders {
	public final static String stereoName = "360VideoStereo";

	public static List<ShaderProgram> getAll()
	{
		List<ShaderProgram> result = new ArrayList<ShaderProgram>();
		result.add(createStereo());
		return result;
	}

	/**
	 * "360Video" for a top-bottom stereo frame: the same full-screen pass and edge fade, with the
	 * lookup squeezed into the top half (u_eye 0, left eye) or the bottom half (u_eye 1, right).
	 */
	private static ShaderProgram createStereo()
	{
		ShaderProgram result = new ShaderProgram();
		// Passes clip-space positions straight through and unprojects each one onto the far plane
		// with u_inverseViewProjection, dividing by w, to get a world-space view ray from
		// u_camPos.
		result.vertexSource =
		"uniform mat4 u_inverseViewProjection;\n" +
		"uniform vec3 u_camPos;\n" +
		"attribute vec3 a_position;\n" +
		"attribute vec2 a_uv0;\n" +
		"varying vec3 v_viewVector;\n" +
		"void main()\n" +
		"{\n" +
		"  gl_Position = vec4(a_position, 1.0);\n" +
		"  vec4 view = u_inverseViewProjection * vec4(a_position.xy, 1.0, 1.0);\n" +
		"  view /= view.w;\n" +
		"  v_viewVector = normalize(view.xyz - u_camPos);\n" +
		"}";
		// Looking along +z gives u = 0.5 and v = 0.5, then v = 0.25 for u_eye 0 or 0.75 for u_eye
		// 1. d runs from 0 straight ahead to 1 behind; with u_alpha 0.5 every ray with z < 0 is
		// discarded, and alpha ramps up to 1 within 1/64 of that edge.
		result.fragmentSource =
		"precision highp float;\n" +
		"uniform sampler2D u_tex1;\n" +
		"uniform float u_alpha;\n" +
		"uniform float u_eye;\n" +
		"varying vec3 v_viewVector;\n" +
		"void main()\n" +
		"{\n" +
		"  float pi = 3.1415926;\n" +
		"  vec3 v3 = normalize(v_viewVector);\n" +
		"  vec2 uv = vec2((atan(v3.x, v3.z) + pi) / (2.0 * pi), acos(v3.y) / pi);\n" +
		"  uv = clamp(uv, 0.0, 1.0);\n" +
		"  uv.y = (uv.y + u_eye) * 0.5;\n" +
		"  vec4 texColor = texture2D(u_tex1, uv);\n" +
		"  float d = 1.0 - (dot(vec3(0.0, 0.0, 1.0), v3) + 1.0) * 0.5;\n" +
		"  if (d > u_alpha)\n" +
		"  {\n" +
		"    discard;\n" +
		"  }\n" +
		"  texColor.a = clamp((u_alpha - d) * 64.0, 0.0, 1.0);\n" +
		"  gl_FragColor = texColor;\n" +
		"}";
		result.name = stereoName;
		return result;
	}
}
