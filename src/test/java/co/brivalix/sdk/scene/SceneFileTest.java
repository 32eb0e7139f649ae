/*
 * Checks SceneFile, which reads a little-endian scene buffer and builds a Theater from it. The
 * tests cover screen settings, render objects with their meshes and materials, shader lookup
 * fallbacks, asset rules and failures on bad data. The second load helper assembles a file with
 * SceneBytes: an object count, one RenderObject record per (meshId, materialId) pair, an asset
 * count with flat (id, type) values, then the data chunks. mat reaches the material of the
 * theater's i-th object. One test checks the bundled scene's screen mesh against the camera setup.
 */
package co.brivalix.sdk.scene;

import static co.brivalix.SceneBytes.*;
import static org.junit.Assert.*;

import android.opengl.Matrix;

import co.brivalix.SceneBytes;
import co.brivalix.sdk.render.Material;
import co.brivalix.sdk.render.Shader;
import co.brivalix.sdk.render.Theater;
import co.brivalix.sdk.uniform.UniformException;
import co.brivalix.sdk.video.RaycastNavigator;
import co.brivalix.sdk.video.ScreenShaderRenderer;
import co.brivalix.vast.VASTException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneFileTest {
    private static Theater load(byte[] file) throws Exception {
        // Scene data is little-endian, so the order is set before SceneFile reads any field.
        return new SceneFile(ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN)).createScene();
    }

    /** Render objects from (meshId, materialId) pairs; assets from (id, type) pairs. */
    private static Theater load(int[] objects, int[] assets, byte[]... chunks) throws Exception {
        SceneBytes b = new SceneBytes().put(objects.length / 2);
        for (int i = 0; i < objects.length; i += 2)
            b.put("RenderObject", "o" + i, objects[i], objects[i + 1], 0);
        // The count is the number of pairs, for example 4 for {1, 0, 10, 3, 11, 3, 12, 3},
        // followed by all values in order.
        b.put(assets.length / 2);
        for (int v : assets)
            b.put(v);
        return load(file(false, 0, 0, b.put(chunks).bytes()));
    }

    private static Material mat(Theater t, int i) {
        return t.objects.get(i).getRenderer().getMaterial();
    }

    @Test
    public void readsPlainAndCompressedScenes() throws Exception {
        for (boolean compressed : new boolean[] {false, true}) {
            // Both encodings must build the same theater, and the final draw must run without
            // throwing.
            Theater t = load(theater(compressed));
            assertEquals(1920, t.settings.width);
            assertEquals(1080, t.settings.height);
            RaycastNavigator screen = t.getComponent(RaycastNavigator.class);
            assertEquals(2000, screen.renderQueue);
            ScreenShaderRenderer r = (ScreenShaderRenderer) screen.getRenderer();
            assertNotNull(r.mesh);
            assertSame(Shader.find("ScreenShader"), r.getMaterial().shader);
            assertEquals(1f, r.mainTexST.x, 0);
            t.draw(new float[16], new float[16], 0, false);
        }
    }

    @Test
    public void shaderLookupTriesSubShaderThenFallbackThenDiffuse() throws Exception {
        // Three objects share mesh 1 with materials 10, 11 and 12; the mesh is listed as type 0
        // and the materials as type 3.
        Theater t = load(new int[] {1, 10, 1, 11, 1, 12}, new int[] {1, 0, 10, 3, 11, 3, 12, 3}, chunk(1, mesh()),
                chunk(10, material("360Video", "Window", "")), chunk(11, material("Tranparent", "", "Cutout")),
                chunk(12, material("SelfIlum", "EXT", "Nope")));
        // Material 10 joins name and sub-shader into 360VideoWindow. Material 11's Tranparent
        // finds no shader, so its fallback Cutout is used. Material 12 finds neither SelfIlumEXT
        // nor Nope and ends at Diffuse.
        assertSame(Shader.find("360VideoWindow"), mat(t, 0).shader);
        assertSame(Shader.find("Cutout"), mat(t, 1).shader);
        assertSame(Shader.find("Diffuse"), mat(t, 2).shader);
        // Neither base name is known to Shader.find, so the first two results cannot come from a
        // plain-name lookup.
        assertNull(Shader.find("Tranparent"));
        assertNull(Shader.find("SelfIlum"));
    }

    @Test
    public void assetRules() throws Exception {
        // The material comes before its textures; asset 9 has no chunk; type 7 is unknown.
        Theater t = load(new int[] {1, 10, 9, 10}, new int[] {10, 3, 1, 0, 9, 0, 5, 7, 2, 1, 3, 1},
                chunk(10, material("Diffuse", "", "", "_MainTex", 2, "_Detail", 3, "_Gone", 9)),
                chunk(1, mesh()), chunk(5, new byte[] {1}), chunk(2, rawTexture()), chunk(3, etc1Texture()));
        // Textures 2 and 3, both type 1, reach _MainTex and _Detail as distinct objects, one raw
        // and one ETC1. _Gone names asset 9, which has no chunk, so its texture stays null. Object
        // 1 uses asset 9 as its mesh and gets none. Asset 5 of unknown type 7 is passed over
        // without error.
        Material m = mat(t, 0);
        assertNotNull(m.properties.get(0).texture);
        assertNotNull(m.properties.get(1).texture);
        assertNotSame(m.properties.get(0).texture, m.properties.get(1).texture);
        assertNull(m.properties.get(2).texture);
        assertNull(t.objects.get(1).getRenderer().mesh);
        // Drawing with a missing mesh and a missing texture must not throw.
        t.draw(new float[16], new float[16], 1, false);
    }

    @Test
    public void bundledSceneHasItsScreenAheadOfTheViewer() throws Exception {
        byte[] bytes = RuntimeEnvironment.getApplication().getAssets().open("TheaterScene.isf").readAllBytes();
        SceneFile file = new SceneFile(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
        assertNotNull(file.createScene().getComponent(RaycastNavigator.class));
        // The object at index 1 names the mesh checked below; its chunk buffer is read directly.
        int meshId = ((RenderObjectDescription) file.objects.get(1)).meshId;
        ByteBuffer mesh = file.dataChunks.stream().filter(c -> c.id == meshId).findFirst().get().buffer;
        // Every corner, seen as AdActivity sees it, is ahead (w > 0) and inside the clip volume.
        float[] view = new float[16], perspective = new float[16], mvp = new float[16], p = new float[4];
        // The eye sits at the origin looking toward -Z with +Y up; scaling Z by -1 then turns the
        // view to face +Z.
        Matrix.setLookAtM(view, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);
        Matrix.scaleM(view, 0, 1, 1, -1);
        Matrix.perspectiveM(perspective, 0, 90, 1, 0.1f, 100);
        Matrix.multiplyMM(mvp, 0, perspective, 0, view, 0);
        // The chunk starts with a vertex count, and each vertex takes 32 bytes with its position
        // in the first three floats. So vertex i starts at 4 + 32i, for example vertex 2 at byte
        // 68.
        for (int i = 0; i < mesh.getInt(0); i++) {
            int at = 4 + 32 * i;
            float[] corner = {mesh.getFloat(at), mesh.getFloat(at + 4), mesh.getFloat(at + 8), 1};
            Matrix.multiplyMV(p, 0, mvp, 0, corner, 0);
            // In clip space, w > 0 means in front of the eye, and |x|, |y| and |z| below w mean
            // inside the frustum.
            assertTrue(p[3] > 0 && Math.abs(p[0]) < p[3] && Math.abs(p[1]) < p[3] && Math.abs(p[2]) < p[3]);
        }
    }

    @Test
    public void badDataThrows() {
        byte[] scene = theater(true);
        // Cutting 8 bytes off a compressed scene must surface as VASTException.
        assertThrows(VASTException.class, () -> load(Arrays.copyOf(scene, scene.length - 8)));
        byte[] badRange = new SceneBytes().put("", "Diffuse", "", "Opaque", 0, 1, -1, 3).bytes();
        // The badRange material must already fail during loading with UniformException.
        assertThrows(UniformException.class, () -> load(new int[0], new int[] {10, 3}, chunk(10, badRange)));
    }
}
