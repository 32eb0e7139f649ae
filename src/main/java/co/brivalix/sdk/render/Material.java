/*
 * Describes how a mesh is drawn: a linked shader, its render mode, its texture properties and an
 * optional list of index ranges, plus the cached GL locations that MeshRenderer uses. create
 * builds a material straight from a shader by turning each sampler uniform into a property and
 * then calling init. A material built field by field must have init called after its shader and
 * properties are set, and again whenever properties change, because samplerLocations runs parallel
 * to properties.
 */
package co.brivalix.sdk.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import co.brivalix.sdk.uniform.SubMesh;

import java.util.ArrayList;
import java.util.List;

/**
 * A shader with its texture properties, texture transform and the index ranges it draws (the
 * whole mesh when there are none). Call init() once the shader and properties are set.
 */
public class Material {
    public Shader shader;
    public String shaderName;
    public Utils.RenderMode mode = Utils.defaultSettings();
    public Vector4 mainTexST;
    public int mainTexId;
    public List<MaterialProperty> properties = new ArrayList<>();
    /** Texture asset ids by property index, until the scene loader binds them. */
    public List<Integer> textureIds;
    public SubMesh[] subMeshes = new SubMesh[0];

    int mvpLocation;
    int scaleOffsetLocation;
    int texOsLocation;
    int positionLocation;
    int uvLocation;
    int normalLocation;
    int inverseViewProjectionLocation;
    int camPosLocation;
    int viewportLocation;
    int[] samplerLocations;

    /**
     * A material with one property per sampler uniform of the shader, in uniform order.
     */
    public static Material create(Shader shader, String name, Utils.RenderMode mode) {
        Material material = new Material();
        material.shader = shader;
        material.shaderName = name;
        material.mode = mode;
        int[] count = new int[1];
        int[] size = new int[1];
        int[] type = new int[1];
        GLES20.glGetProgramiv(shader.program, GLES20.GL_ACTIVE_UNIFORMS, count, 0);
        // Active uniforms are walked in GL's index order; for example, uniforms u_MVP, texA and
        // texB give properties texA at unit 0 and texB at unit 1.
        for (int i = 0; i < count[0]; i++) {
            String uniform = GLES20.glGetActiveUniform(shader.program, i, size, 0, type, 0);
            // Both plain 2D and external samplers count; all other uniform types are skipped.
            if (type[0] == GLES20.GL_SAMPLER_2D || type[0] == GLES11Ext.GL_SAMPLER_EXTERNAL_OES)
                material.properties.add(new MaterialProperty(uniform, material.properties.size(), null));
        }
        material.init();
        return material;
    }

    /**
     * Looks up the shader's attributes and uniforms; a property's sampler is the uniform of its
     * name. Names the shader lacks get -1, which GL ignores.
     */
    public void init() {
        int program = shader.program;
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MVP");
        scaleOffsetLocation = GLES20.glGetUniformLocation(program, "u_scale_offset");
        texOsLocation = GLES20.glGetUniformLocation(program, "u_tex_os");
        positionLocation = GLES20.glGetAttribLocation(program, "a_position");
        uvLocation = GLES20.glGetAttribLocation(program, "a_uv0");
        normalLocation = GLES20.glGetAttribLocation(program, "a_normal");
        inverseViewProjectionLocation = GLES20.glGetUniformLocation(program, "u_inverseViewProjection");
        camPosLocation = GLES20.glGetUniformLocation(program, "u_camPos");
        viewportLocation = GLES20.glGetUniformLocation(program, "u_viewport");
        // The array is rebuilt on each call, so its length matches the properties as they were
        // when init last ran.
        samplerLocations = new int[properties.size()];
        for (int i = 0; i < samplerLocations.length; i++)
            samplerLocations[i] = GLES20.glGetUniformLocation(program, properties.get(i).name);
    }

    /**
     * The first property of that name, or null.
     */
    public MaterialProperty getProperty(String name) {
        // This is a linear scan, so any duplicate after the first is never returned.
        for (MaterialProperty property : properties) {
            if (property.name.equals(name))
                return property;
        }
        return null;
    }
}
