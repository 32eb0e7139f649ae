/*
 * Keeps GLSL vertex and fragment source strings in two static maps keyed by program name, filled
 * once in the static block and then read through getVertexShader and getFragmentShader. The two
 * 360 video programs are registered first, then every ShaderProgram from Video360Shaders and
 * StandardShaders. Because registration uses HashMap.put, a later entry with an existing name
 * replaces both of its sources.
 */
package co.brivalix.shaders;

import java.util.HashMap;
import java.util.List;

public class ShaderLibrary {

	/**
	 * Both maps share one key set, because every registration writes the vertex and the fragment
	 * source under the same name.
	 */
	private static HashMap<String,String> vertexShaders = new HashMap<String, String>();
	private static HashMap<String,String> fragmentShaders = new HashMap<String, String>();
	
	static
	{
		// Order matters here: the lists added below replace these entries if they reuse a name.
		addVideo360Programs();
		addVideo360WindowPrograms();
		addPrograms(Video360Shaders.getAll());
		
		addPrograms(StandardShaders.getAll());
	}
	
	private static void addVideo360Programs()
	{
		// Positions go to gl_Position unchanged, so the mesh is given in clip space. Each vertex's
		// xy with z 1.0 is unprojected through u_inverseViewProjection, divided by w and made
		// relative to u_camPos, which gives a unit world direction.
		String vShader = 
		"uniform mat4 u_inverseViewProjection;\r\n" +
		"uniform vec3 u_camPos;\r\n" +
		"\r\n" +
		"attribute vec3 a_position;\r\n" +
		"attribute vec2 a_uv0;\r\n" +
		"\r\n" +
		"varying vec3 v_viewVector;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  gl_Position = vec4(a_position,1.0);\r\n" +
		"  \r\n" +
		"  \tvec3 forward = vec3(a_position.xy,1.0);\r\n" +
		"  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n" +
		"\tview /= view.w;\r\n" +
		"\t\r\n" +
		"\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n" +
		"\tv3 = v3 - u_camPos;\r\n" +
		"\tv3 = normalize(v3);\r\n" +
		"\r\n" +
		"  v_viewVector = v3;\r\n" +
		"}";
		vertexShaders.put("360Video", vShader);
		
		// Maps the direction to equirectangular coordinates: u = (atan(x,z)+pi)/(2pi) and v =
		// acos(y)/pi, so (0,0,1) lands at the texture centre. d then runs from 0 facing +z to 1
		// facing -z. Fragments with d above u_alpha are discarded, and the rest get alpha
		// clamp((u_alpha-d)*64). For example, u_alpha 0.5 and d 0.49 give alpha 0.64.
		String fShader =
		"precision highp float;\r\n" +
		"\r\n" +
		"uniform sampler2D u_tex1;\r\n" +
		"\r\n" +
		"uniform float u_alpha;\r\n" +
		"\r\n" +
		"varying vec3 v_viewVector;\r\n" +
		"void main() \r\n" +
		"{\t\r\n" +
		"\t//compute uv from view vector\r\n" +
		"\tvec2 uv;\r\n" +
		"\t\r\n" +
		"\tfloat pi = 3.1415926;\r\n" +
		"\tfloat hpi = pi * 0.5;\r\n" +
		"\t\r\n" +
		"\tfloat sigma = 0.0;\r\n" +
		"\t\r\n" +
		"\tvec3 v3 = normalize(v_viewVector);\r\n" +
		"\t\r\n" +
		"\tif(abs(v3.x) < sigma)\r\n" +
		"\t{\r\n" +
		"\t\tv3.x = sigma;\r\n" +
		"\t}\r\n" +
		"\t\r\n" +
		"\tif(abs(v3.z) < sigma)\r\n" +
		"\t{\r\n" +
		"\t\tv3.z = sigma;\r\n" +
		"\t}\r\n" +
		"\t\r\n" +
		"\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n" +
		"\tuv.y = (acos(v3.y)) / (pi);\r\n" +
		"\t\r\n" +
		"\t//uv.y = (v3.y + 1.0) * 0.5;\r\n" +
		"\t//uv.y = 1.0 - uv.y;\r\n" +
		"\t\r\n" +
		"\tuv = clamp(uv,0.0,1.0);\r\n" +
		"\t\r\n" +
		"\t//read texture from uv\r\n" +
		"  \tvec4 texColor = texture2D(u_tex1, uv);\r\n" +
		"  \r\n" +
		"   vec3 rawForward = vec3(0.0,0.0,1.0);\r\n" +
		"   float d = dot(rawForward,v3);\r\n" +
		"  \r\n" +
		"  d += 1.0;\r\n" +
		"  d *= 0.5;\r\n" +
		"  d = 1.0 - d;\r\n" +
		"  \r\n" +
		"  if(d > u_alpha)\r\n" +
		"  {\r\n" +
		"      discard;\r\n" +
		"  }\r\n" +
		"  \r\n" +
		"  float edgeDist = u_alpha - d;\r\n" +
		"  edgeDist *= 64.0;\r\n" +
		"  edgeDist = clamp(edgeDist,0.0,1.0);\r\n" +
		"  \r\n" +
		"  texColor.a = edgeDist;\r\n" +
		"  gl_FragColor = texColor;\r\n" +
		"}";
		
		fragmentShaders.put("360Video", fShader);
	}
	
	/**
	 * Writes both sources under program.name and replaces any earlier entry with that name.
	 */
	private static void addProgram(ShaderProgram program)
	{
		vertexShaders.put(program.name, program.vertexSource);
		fragmentShaders.put(program.name, program.fragmentSource);
	}
	
	private static void addPrograms(List<ShaderProgram> programs)
	{
		for(ShaderProgram program : programs)
		{
			addProgram(program);
		}
	}
	
	/**
	 * Returns null when no program is registered under name.
	 */
	public static String getVertexShader(String name)
	{
		return vertexShaders.get(name);
	}
	
	public static String getFragmentShader(String name)
	{
		return fragmentShaders.get(name);
	}
	
	private static void addVideo360WindowPrograms()
	{
		// Unlike 360Video, this stage transforms positions by u_MVP so the mesh can sit anywhere
		// in the scene. After the divide by w, its NDC xy is unprojected in the same way.
		String vShader = 
"uniform mat4 u_inverseViewProjection;\r\n" +
"uniform vec3 u_camPos;\r\n" +
"\r\n" +
"attribute vec3 a_position;\r\n" +
"attribute vec2 a_uv0;\r\n" +
"\r\n" +
"uniform mat4 u_MVP;\r\n" +
"\r\n" +
"varying vec3 v_viewVector;\r\n" +
"\r\n" +
"void main() \r\n" +
"{\r\n" +
"  vec4 pos = u_MVP * vec4(a_position,1.0);\r\n" +
"  gl_Position = pos;\r\n" +
"  \r\n" +
"  \r\n" +
"  pos /= pos.w;\r\n" +
"  \r\n" +
"  \tvec3 forward = vec3(pos.xy,1.0);\r\n" +
"\tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n" +
"\tview /= view.w;\r\n" +
"\t\r\n" +
"\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n" +
"\tv3 = v3 - u_camPos;\r\n" +
"\tv3 = normalize(v3);\r\n" +
"  v_viewVector = v3;\r\n" +
"}";
		vertexShaders.put("360VideoWindow", vShader);
		
		// Recomputes the direction for each fragment from gl_FragCoord instead of using the
		// interpolated varying. u_viewport holds x, y, width and height: with viewport
		// (0,0,1920,1080), the fragment at (960,540) gives ss (0,0). The same equirectangular
		// mapping follows, without the alpha mask.
		String fShader =
"precision highp float;\r\n" +
"uniform mat4 u_inverseViewProjection;\r\n" +
"\r\n" +
"uniform sampler2D u_tex1;\r\n" +
"uniform vec3 u_camPos;\r\n" +
"uniform vec4 u_viewport; \r\n" +
"\r\n" +
"varying vec3 v_viewVector;\r\n" +
"\r\n" +
"void main() \r\n" +
"{\r\n" +
"\t//unproject forward vector\r\n" +
"\r\n" +
" vec2 ss = ((gl_FragCoord.xy - u_viewport.xy) * 2.0) / u_viewport.zw ; \r\n" +
"ss = ss - vec2(1.0,1.0);\r\n" +
"\tvec4 view = u_inverseViewProjection * vec4(ss , 1.0 ,1.0);\r\n" +
"\tview /= view.w;\r\n" +
"\tvec3 v3 = normalize(view.xyz - u_camPos);\r\n" +
"\r\n" +
"\t//compute uv from view vector\r\n" +
"\tvec2 uv;\r\n" +
"\t\r\n" +
"\tfloat pi = 3.1415926;\r\n" +
"\tfloat hpi = pi * 0.5;\r\n" +
"\t\r\n" +
"\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n" +
"\tuv.y = (acos(v3.y)) / (pi);\r\n" +
"\t\r\n" +
"\t//uv.y = (v3.y + 1.0) * 0.5;\r\n" +
"\t//uv.y = 1.0 - uv.y;\r\n" +
"\t\r\n" +
"\t//read texture from uv\r\n" +
"    vec4 texColor = texture2D(u_tex1, uv);\r\n" +
"\r\n" +
"  \r\n" +
"  gl_FragColor = texColor;\r\n" +
"}";
		
		fragmentShaders.put("360VideoWindow", fShader);
	}
}
