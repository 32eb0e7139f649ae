/*
 * Turns named GLSL sources from ShaderLibrary into linked GL programs and keeps them in a static
 * map. find links on a miss and caches only successes, so a failing name is retried on every call.
 * init forgets the map after a context loss without deleting anything, while releaseAll deletes
 * every cached program first. link and compile report failure as id 0 and log the GL info log.
 */
package co.brivalix.sdk.render;

import android.content.Context;
import android.opengl.GLES20;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.shaders.ShaderLibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * A linked GL program, compiled on first use from ShaderLibrary and cached by name. GL thread only.
 */
public class Shader {
    /**
     * Keyed by the full lookup name, so a variant and its base are cached separately; the map is
     * not synchronized, which is why only the GL thread may use it.
     */
    private static final Map<String, Shader> cache = new HashMap<>();

    public int program;

    private Shader(int program) {
        this.program = program;
    }

    /**
     * Programs cached under an earlier GL context died with it, so a new surface starts afresh.
     */
    public static void init(Context context) {
        cache.clear();
    }

    /**
     * Null when the library has no sources under that name, they are empty, or they don't build.
     */
    public static Shader find(String name) {
        Shader shader = cache.get(name);
        if (shader == null) {
            // ShaderLibrary is asked for both sources on each miss; link rejects null or empty
            // ones before any GL call.
            int program = link(ShaderLibrary.getVertexShader(name), ShaderLibrary.getFragmentShader(name));
            if (program == 0)
                return null;
            shader = new Shader(program);
            cache.put(name, shader);
        }
        return shader;
    }

    /**
     * The library names a variant by its base name followed by the sub-shader ("ScreenShader" +
     * "EXT"); without that variant, the base program.
     */
    public static Shader find(String name, String subShader) {
        // A failed variant lookup is not cached, so each call retries it before falling back; the
        // result is null only when the base fails too.
        Shader variant = find(name + subShader);
        return variant != null ? variant : find(name);
    }

    public static void releaseAll() {
        for (Shader shader : cache.values())
            GLES20.glDeleteProgram(shader.program);
        cache.clear();
    }

    /**
     * Compiles and links the two sources; 0 when either is missing or empty, or on a GL error
     * (logged).
     */
    public static int link(String vertexSource, String fragmentSource) {
        if (vertexSource == null || vertexSource.isEmpty() || fragmentSource == null || fragmentSource.isEmpty())
            return 0;
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = 0;
        // Both shaders must have compiled; otherwise no program object is created and the result
        // stays 0.
        if (vertex != 0 && fragment != 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            // A failed link deletes the program, so no half-built program object is left behind.
            if (status[0] == 0) {
                BrivalixSDK.Log.error("Program link failed: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Attached shaders are freed with their program.
        GLES20.glDeleteShader(vertex);
        // Runs on every path, including failures; GL ignores a delete of the id 0 that compile
        // returns for a shader that did not compile.
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            BrivalixSDK.Log.error("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
