/*
 * Three public strings with no logic, filled in field by field by callers.
 */
package co.brivalix.shaders;

/**
 * GLSL sources registered in ShaderLibrary under name.
 */
public class ShaderProgram {
	public String name;
	public String vertexSource;
	public String fragmentSource;
}
