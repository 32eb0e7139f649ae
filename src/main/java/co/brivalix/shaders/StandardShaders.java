/*
 * Builds the standard material programs as ShaderProgram objects. Each factory fills vertexSource,
 * fragmentSource and a name taken from a public constant, and that name is the lookup key in
 * ShaderLibrary. getAll creates fresh instances in a fixed order on every call. The ScreenLitBasic
 * fragment source is assembled from pieces and depends on RenderConfig.isLightingDisabled() at the
 * moment getAll runs, so changing that setting later leaves an already registered string as it
 * was.
 */
package co.brivalix.shaders;

import co.brivalix.sdk.render.RenderConfig;

import java.util.ArrayList;
import java.util.List;

public class StandardShaders {
	public static List<ShaderProgram> getAll()
	{
		List<ShaderProgram> result = new ArrayList<ShaderProgram>();
		result.add(createDiffuse());
		result.add(createCutout());
		result.add(createScreenShader());
		result.add(createScreenShaderExt());
		result.add(createScreenLitBasic());
		
		result.add(createTransparent());
		result.add(createSelfIllum());
		
		return result;
	}
	
	public final static String diffuseName = "Diffuse";
	private static ShaderProgram createDiffuse()
	{
		ShaderProgram result = new ShaderProgram();
		
		// Flips v, so an a_uv0.y of 0 samples at v 1. Unlike Cutout, no scale or offset is
		// applied.
		String vShader =
		"attribute vec3 a_position;\r\n" +
		"attribute vec2 a_uv0;\r\n" +
		"\r\n" +
		"uniform mat4 u_MVP;\r\n" +
		"\r\n" +
		"//uniform sampler2D u_tex;\r\n" +
		"uniform vec4 u_tex_os;\r\n" +
		"\r\n" +
		"varying vec2 v_uv;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n" +
		"  //v_uv = v_uv * u_tex_os.zw;\r\n" +
		"  //v_uv = v_uv + u_tex_os.xy;\r\n" +
		"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" +
		"}";
		result.vertexSource = vShader;
		// Samples the uniform _MainTex rather than u_tex, so the texture must be bound under that
		// name.
		String fShader =
		"precision mediump float;\r\n" +
		"uniform sampler2D _MainTex;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  vec4 texColor = texture2D(_MainTex, v_uv);\r\n" +
		"  gl_FragColor = texColor;\r\n" +
		"}";
		result.fragmentSource = fShader;
		result.name = diffuseName;
		return result;
	}
	
	public final static String cutoutName = "Cutout";
	private static ShaderProgram createCutout()
	{
		ShaderProgram result = new ShaderProgram();
		// Flips v, scales by u_tex_os.zw, then offsets by u_tex_os.xy. With u_tex_os
		// (0.5,0,0.5,1), a_uv0 (1,0) becomes (1,1), then (0.5,1), then (1,1), so every u falls in
		// the texture's right half.
		String vShader =
		"attribute vec3 a_position;\r\n" +
		"attribute vec2 a_uv0;\r\n" +
		"\r\n" +
		"uniform mat4 u_MVP;\r\n" +
		"\r\n" +
		"uniform sampler2D u_tex;\r\n" +
		"uniform vec4 u_tex_os;\r\n" +
		"\r\n" +
		"varying vec2 v_uv;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n" +
		"  v_uv = v_uv * u_tex_os.zw;\r\n" +
		"  v_uv = v_uv + u_tex_os.xy;\r\n" +
		"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" +
		"}";
		result.vertexSource = vShader;
		// Alpha test: texels with alpha below 0.25 are discarded, and the rest are written
		// unchanged, alpha included.
		String fShader =
		"precision mediump float;\r\n" +
		"uniform sampler2D u_tex;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"\r\n" +
		"void main() \r\n" + 
		"{\r\n" +
		"  vec4 texColor = texture2D(u_tex, v_uv);\r\n" +
		"  if(texColor.a < 0.25)\r\n" +
		"  {\r\n" +
		"  discard;\r\n" +
		"  }\r\n" +
		"  gl_FragColor = texColor;\r\n" +
		"}";
		result.fragmentSource = fShader;
		result.name = StandardShaders.cutoutName;
		
		return result;
	}
	
	public final static String screenShaderName = "ScreenShader";
	private static ShaderProgram createScreenShader()
	{
		ShaderProgram result = new ShaderProgram();
		// Here the scale is u_scale_offset.xy and the offset is .zw, the reverse of the u_tex_os
		// layout in Cutout. v_uv_raw keeps the flipped but untransformed coordinate for the
		// overlay, and a_normal is passed through as v_color.
		String vShader = 
		"attribute vec3 a_position;\r\n" +
		"attribute vec2 a_uv0;\r\n" +
		"attribute vec3 a_normal;\r\n" +
		"\r\n" +
		"uniform mat4 u_MVP;\r\n" +
		"uniform vec4 u_scale_offset;\r\n" +
		"\r\n" +
		"varying vec4 v_color;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"varying vec2 v_uv_raw;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  v_color = vec4(a_normal,1.0);\r\n" +
		"\r\n" +
		"  vec2 tUV = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n" +
		"  v_uv_raw = tUV;\r\n" +
		"\r\n" +
		"  tUV = tUV * u_scale_offset.xy;\r\n" +
		"  tUV += u_scale_offset.zw;\r\n" +
		"\r\n" +
		"  v_uv = tUV;\r\n" +
		"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" +
		"}";
		result.vertexSource = vShader;
		
		// Blends the overlay over the movie by the overlay's alpha: movie*(1-a) + overlay*a. With
		// a 0.25, the output is 75% movie and 25% overlay in every channel, alpha included.
		String fShader=
		"#extension GL_OES_EGL_image_external : require\r\n" +
		"precision mediump float;\r\n" +
		"uniform sampler2D u_tex;\r\n" +
		"uniform sampler2D u_tex1;\r\n" +
		"\r\n" +
		"varying vec4 v_color;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"varying vec2 v_uv_raw;\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  vec4 movieColor = texture2D(u_tex1, v_uv);\r\n" +
		"  vec4 overlayColor = texture2D(u_tex, v_uv_raw);\r\n" +
		"\r\n" +
		"  float a = overlayColor.a;\r\n" +
		"\r\n" +
		"  movieColor *= (1.0 - a);\r\n" +
		"  overlayColor *= a;\r\n" +
		"\r\n" +
		"  gl_FragColor = (movieColor + overlayColor);\r\n" +
		"}";
		
		result.fragmentSource = fShader;
		result.name = screenShaderName;
		
		return result;
	}
	
	public final static String screenShaderExtName = "ScreenShaderEXT";
	private static ShaderProgram createScreenShaderExt()
	{
		ShaderProgram result = new ShaderProgram();
		// The vertex stage is identical to the one in ScreenShader.
		String vShader = 
		"attribute vec3 a_position;\r\n" +
		"attribute vec2 a_uv0;\r\n" +
		"attribute vec3 a_normal;\r\n" +
		"\r\n" +
		"uniform mat4 u_MVP;\r\n" +
		"uniform vec4 u_scale_offset;\r\n" +
		"\r\n" +
		"varying vec4 v_color;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"varying vec2 v_uv_raw;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  v_color = vec4(a_normal,1.0);\r\n" +
		"\r\n" +
		"  vec2 tUV = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n" +
		"  v_uv_raw = tUV;\r\n" +
		"\r\n" +
		"  tUV = tUV * u_scale_offset.xy;\r\n" +
		"  tUV += u_scale_offset.zw;\r\n" +
		"\r\n" +
		"  v_uv = tUV;\r\n" +
		"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" +
		"}";
		result.vertexSource = vShader;
		
		// u_tex1 is a samplerExternalOES, so it needs an external OES texture, and the blend is
		// multiplied by u_fade. Because the whole vec4 is scaled, u_fade 0 gives transparent black
		// and u_fade 1 leaves the blend unchanged.
		String fShader=
		"#extension GL_OES_EGL_image_external : require\r\n" +
		"precision mediump float;\r\n" +
		"uniform sampler2D u_tex;\r\n" +
		"uniform samplerExternalOES u_tex1;\r\n" +
		"uniform float u_fade;\r\n" +
		"\r\n" +
		"varying vec4 v_color;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"varying vec2 v_uv_raw;\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  vec4 movieColor = texture2D(u_tex1, v_uv);\r\n" +
		"  vec4 overlayColor = texture2D(u_tex, v_uv_raw);\r\n" +
		"\r\n" +
		"  float a = overlayColor.a;\r\n" +
		"\r\n" +
		"  movieColor *= (1.0 - a);\r\n" +
		"  overlayColor *= a;\r\n" +
		"\r\n" +
		"  gl_FragColor = (movieColor + overlayColor) * u_fade;\r\n" +
		"}";
		
		result.fragmentSource = fShader;
		result.name = screenShaderExtName;
		
		return result;
	}
	
	public final static String screenLitBasicName = "ScreenLitBasic";
	private static ShaderProgram createScreenLitBasic()
	{
		ShaderProgram result = new ShaderProgram();
		// Every vertex reads the same texel, u_tex1 at (0,0) with explicit LOD 16, a coarse mip
		// level. As a result, v_color is one colour for the whole mesh.
		String vShader = 
		"attribute vec3 a_position;\r\n" +
		"attribute vec2 a_uv0;\r\n" +
		"attribute vec3 a_normal;\r\n" +
		"\r\n" +
		"uniform mat4 u_MVP;\r\n" +
		"uniform sampler2D u_tex1;\r\n" +
		"\r\n" +
		"varying vec4 v_color;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  v_color = texture2DLod(u_tex1,vec2(0.0,0.0),16.0);\r\n" +
		"  v_uv = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n" +
		"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" +
		"}";
		result.vertexSource = vShader;
		
		// This string stops inside main. One gl_FragColor line is appended below, then the closing
		// brace.
		String fShader=
		"precision mediump float;\r\n" +
		"uniform sampler2D u_tex;\r\n" +
		"varying vec4 v_color;\r\n" +
		"varying vec2 v_uv;\r\n" +
		"\r\n" +
		"void main() \r\n" +
		"{\r\n" +
		"  vec4 scene = texture2D(u_tex, v_uv);\r\n";
		// Without lighting the scene color is only scaled, the sampled v_color is left out
		if(RenderConfig.isLightingDisabled())
		{
			fShader += "  gl_FragColor = scene * (vec4(0.1,0.1,0.1,1.0));\r\n";
		}
		else
		{
			// Ambient 0.1 plus the sampled colour scales the scene. With v_color
			// (0.5,0.5,0.5,1.0), the factor is (0.6,0.6,0.6,2.0), so alpha is doubled as well.
			fShader += "  gl_FragColor = scene * (vec4(0.1,0.1,0.1,1.0) + v_color);\r\n";
		}
		
		
		
		// Must come after the branch, since it closes main.
		fShader += "}";
		
		result.fragmentSource = fShader;
		result.name = screenLitBasicName;
		
		return result;
	}
	
	public final static String transparentName = "Tranparent";
	private static ShaderProgram createTransparent()
	{
		ShaderProgram result = new ShaderProgram();
		String vShader = "";
		result.vertexSource = vShader;
		
		String fShader = "";
		result.fragmentSource = fShader;
		result.name = transparentName;
		return result;
	}
	
	public final static String selfIlumName = "SelfIlum";
	private static ShaderProgram createSelfIllum()
	{
		ShaderProgram result = new ShaderProgram();
		String vShader = "";
		result.vertexSource = vShader;
		
		String fShader = "";
		result.fragmentSource = fShader;
		result.name = selfIlumName;
		return result;
	}
}
