/*
 * Parses a binary scene buffer into scene objects, asset entries and raw data chunks, then turns
 * them into a Theater on demand. The constructor reads everything eagerly in a fixed order: the
 * header, optional decompression, objects, asset entries, and finally data chunks up to the end of
 * the buffer. createScene first builds an id-keyed table of meshes, textures and materials from
 * the chunks. It links material texture slots only once all assets are loaded. It then walks the
 * objects and adds theater settings and render objects, which look up their mesh and material in
 * that table.
 */
package co.brivalix.sdk.scene;

import android.util.Log;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.render.Material;
import co.brivalix.sdk.render.MaterialProperty;
import co.brivalix.sdk.render.Mesh;
import co.brivalix.sdk.render.MeshRenderer;
import co.brivalix.sdk.render.RenderObject;
import co.brivalix.sdk.render.Shader;
import co.brivalix.sdk.render.Texture2D;
import co.brivalix.sdk.render.Theater;
import co.brivalix.sdk.render.TheaterSettings;
import co.brivalix.sdk.render.Utils;
import co.brivalix.sdk.render.Vector4;
import co.brivalix.sdk.uniform.SubMesh;
import co.brivalix.sdk.uniform.UniformException;
import co.brivalix.sdk.uniform.UniformFactory;
import co.brivalix.sdk.video.RaycastNavigator;
import co.brivalix.sdk.video.ScreenShaderRenderer;
import co.brivalix.vast.VASTException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SceneFile extends SceneElement {

    final static String TAG = "SceneFile";

    /**
     * The header counts are later overwritten with the sizes of the lists actually read, so after
     * construction they equal objects.size() and assets.size().
     */
    public int objectCount;
    public int assetCount;
    public String sceneName;
    public Boolean compressed;
    public ArrayList<SceneObject> objects;
    public ArrayList<AssetEntry> assets;
    public ArrayList<DataChunk> dataChunks;

    public TheaterDescription header;
    public short version;

    public SceneFile(ByteBuffer data) throws VASTException {
        // This is assigned through the class, so it is shared static state; it is set before
        // readObjects runs so that SceneObject.read sees it.
        SceneObject.formatVersion = 3;
        sceneName = BufferUtil.readString(data);
        compressed = data.get() == 1;
        assetCount = data.getInt();
        objectCount = data.getInt();

        // When compressed, the remaining bytes are replaced by a new little-endian buffer at
        // position 0. The object, asset and chunk sections below are then parsed from the
        // decompressed data, while the header fields above come from the original buffer.
        if (compressed) {
            // decompress everything after asset counts
            data = ByteBuffer.wrap(decompress(data).toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            data.position(0);
        }

        // The three sections must be read in this order because each reader continues from
        // wherever the previous one left the buffer position.
        objects = readObjects(data);
        objectCount = objects.size();

        assets = readAssetEntries(data);
        assetCount = assets.size();

        dataChunks = readDataChunks(data);
    }

    private ArrayList<SceneObject> readObjects(ByteBuffer data) {
        // Each section carries its own int count prefix; a count of zero yields an empty list.
        int objCount = data.getInt();
        ArrayList<SceneObject> sceneObjects = new ArrayList<>();
        for (int i = 0; i < objCount; i++) {
            sceneObjects.add(SceneObject.read(data));
        }
        return sceneObjects;
    }

    private ArrayList<AssetEntry> readAssetEntries(ByteBuffer data) {
        int assetCount = data.getInt();

        ArrayList<AssetEntry> assetEntries = new ArrayList<>();
        for (int i = 0; i < assetCount; i++) {
            assetEntries.add(new AssetEntry(data));
        }

        return assetEntries;
    }

    private ArrayList<DataChunk> readDataChunks(ByteBuffer data) {
        ArrayList<DataChunk> dataChunks = new ArrayList<>();
        // Chunks have no count prefix and are read until the position reaches the buffer's
        // capacity. Each DataChunk read must therefore advance the position, and this section must
        // come last.
        while (data.position() < data.capacity()) {
            dataChunks.add(new DataChunk(data));
        }
        return dataChunks;
    }

    /**
     * Parses a material whose chunk starts with four strings in this order: fallback shader,
     * shader name, subshader and render type. After those come the same property and submesh
     * layout that readMaterial uses.
     */
    private Material readMaterialWithSource(Hashtable<Integer, Object> ht, AssetEntry asset, DataChunk chunk) throws UniformException {
        Material material = new Material();

        String srcFallbackName = BufferUtil.readString(chunk.buffer);
        String srcName = BufferUtil.readString(chunk.buffer);
        String srcSubShader = BufferUtil.readString(chunk.buffer);
        String srcRenderType = BufferUtil.readString(chunk.buffer);
        material.shaderName = srcName;

        // The lookup tries the name plus the subshader, then the fallback name alone, then
        // Diffuse. For example, if only the fallback exists, that shader is used while shaderName
        // still records srcName.
        Shader selectedShader = Shader.find(srcName, srcSubShader);

        if (selectedShader == null) {
            // now check the fallback name
            selectedShader = Shader.find(srcFallbackName);

            if (selectedShader == null) {
                selectedShader = Shader.find("Diffuse");
            }
        }

        material.shader = selectedShader;
        material.mode = Utils.parseMode(srcRenderType);

        // we will resolve these later when all texture assets have been read
        List<Integer> textureIds = new ArrayList<>();

        List<MaterialProperty> properties = new ArrayList<>();
        int propertyCount = chunk.buffer.getInt();
        // Each property record is a name, a texture id and four floats. The id is added at index i
        // so that loadAssets can later map textureIds.get(i) back to properties.get(i).
        for (int i = 0; i < propertyCount; i++) {
            String propertyName = BufferUtil.readString(chunk.buffer);
            int textureId = chunk.buffer.getInt();
            Vector4 offsetScale = new Vector4(chunk.buffer.getFloat(), chunk.buffer.getFloat(), chunk.buffer.getFloat(), chunk.buffer.getFloat());

            textureIds.add(textureId);

            // Only _MainTex keeps its offset/scale and id on the material itself; the four floats
            // of other properties are read just to advance the buffer.
            if (propertyName.equals("_MainTex")) {
                material.mainTexST = offsetScale;
                material.mainTexId = textureId;
            }

            // The texture starts as null and is filled in by loadAssets once every texture asset
            // exists.
            properties.add(new MaterialProperty(propertyName, i, null));
        }
        material.properties = properties;
        material.textureIds = textureIds;

        List<SubMesh> subMeshes = new ArrayList<>();
        int subMeshCount = chunk.buffer.getInt();
        for (int i = 0; i < subMeshCount; i++) {
            // Submeshes are parsed in sequence from the same buffer and can throw
            // UniformException.
            subMeshes.add(UniformFactory.create(chunk.buffer));
        }
        material.subMeshes = subMeshes.toArray(new SubMesh[subMeshes.size()]);

        material.init();

        // Registered under the asset id so that addRenderObject can find it by materialId.
        ht.put(asset.id, material);

        return material;
    }

    /**
     * Uses a simpler layout with a single shader name that falls straight back to Diffuse when not
     * found. The rest of the chunk layout matches readMaterialWithSource.
     */
    private Material readMaterial(Hashtable<Integer, Object> ht, AssetEntry asset, DataChunk chunk) throws UniformException {
        Material material = new Material();
        material.shaderName = BufferUtil.readString(chunk.buffer);
        material.shader = Shader.find(material.shaderName);

        if (material.shader == null) {
            material.shader = Shader.find("Diffuse");
        }

        // we will resolve these later when all texture assets have been read
        List<Integer> textureIds = new ArrayList<>();

        List<MaterialProperty> properties = new ArrayList<>();
        int propertyCount = chunk.buffer.getInt();
        for (int i = 0; i < propertyCount; i++) {
            String propertyName = BufferUtil.readString(chunk.buffer);
            int textureId = chunk.buffer.getInt();
            Vector4 offsetScale = new Vector4(chunk.buffer.getFloat(), chunk.buffer.getFloat(), chunk.buffer.getFloat(), chunk.buffer.getFloat());

            textureIds.add(textureId);

            if (propertyName.equals("_MainTex")) {
                material.mainTexST = offsetScale;
                material.mainTexId = textureId;
            }

            properties.add(new MaterialProperty(propertyName, i, null));
        }
        material.properties = properties;
        material.textureIds = textureIds;

        List<SubMesh> subMeshes = new ArrayList<>();
        int subMeshCount = chunk.buffer.getInt();
        for (int i = 0; i < subMeshCount; i++) {
            subMeshes.add(UniformFactory.create(chunk.buffer));
        }
        material.subMeshes = subMeshes.toArray(new SubMesh[subMeshes.size()]);

        material.init();

        ht.put(asset.id, material);

        return material;
    }

    /**
     * Builds the id-to-asset table. Meshes and textures are stored directly. Materials are stored
     * and also collected, so their texture slots can be linked after the loop, when every texture
     * has been loaded whatever its order in the file.
     */
    private Hashtable<Integer, Object> loadAssets() throws UniformException {
        Hashtable<Integer, Object> ht = new Hashtable<>();

        List<Material> materials = new ArrayList<>();
        for (int i = 0; i < assetCount; i++) {
            AssetEntry asset = assets.get(i);

            // find corresponding data chunks
            DataChunk chunk = null;
            // The linear search takes the first chunk with a matching id. An asset without one is
            // logged and skipped, leaving its id absent from the table.
            for (int dc = 0; dc < dataChunks.size(); dc++) {
                DataChunk candidate = dataChunks.get(dc);
                if (candidate.id == asset.id) {
                    chunk = candidate;
                    break;
                }
            }

            if (chunk == null) {
                Log.e(TAG, "Could not find data chunk for asset");
                continue;
            }

            chunk.buffer.position(0); // make sure
            // Asset types without a case here add nothing to the table.
            switch (AssetType.fromValue(asset.type)) {
                case Mesh:
                    Mesh mesh = new Mesh(chunk.buffer);
                    ht.put(asset.id, mesh);
                    break;

                case Texture2D:
                    Texture2D tex;
                    // isCompressed reads from the buffer, so each branch rewinds to 0 before the
                    // real read.
                    if (Texture2D.isCompressed(chunk.buffer)) {
                        chunk.buffer.position(0);
                        tex = Texture2D.readCompressed(chunk.buffer);
                    } else {
                        chunk.buffer.position(0);
                        tex = Texture2D.readRaw(chunk.buffer);
                    }
                    ht.put(asset.id, tex);
                    break;

                case Material:
                    materials.add(readMaterial(ht, asset, chunk));
                    break;

                case MaterialWithSource:
                    materials.add(readMaterialWithSource(ht, asset, chunk));
                    break;
            }
        }

        // now associate the textures with materials
        try {
            // A texture id that maps to nothing leaves that property's texture null. Any exception
            // here, such as an id that maps to a non-texture asset and fails the cast, is printed
            // and ends linking for the remaining materials.
            for (Material material : materials) {
                List<Texture2D> textures = new ArrayList<>();
                for (int i = 0; i < material.textureIds.size(); i++) {
                    Texture2D tex2d = (Texture2D) ht.get(material.textureIds.get(i));
                    if (tex2d != null) {
                        textures.add(tex2d);
                        material.properties.get(i).texture = tex2d;
                    }
                }
                material.textureIds = null; // can discard now
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return ht;
    }

    /**
     * Copies the description's width and height into a new TheaterSettings, which is both added to
     * the theater and kept as its settings field.
     */
    private void addTheaterDescription(Theater theater, SceneObject so) {
        TheaterDescription tDesc = (TheaterDescription) so;

        TheaterSettings settings = new TheaterSettings();
        theater.add(settings);

        theater.settings = settings;
        settings.width = tDesc.width;
        settings.height = tDesc.height;
    }

    /**
     * Looks up the mesh and material by the description's ids. A material whose shader name is
     * ScreenShader is swapped for a RaycastNavigator with a ScreenShaderRenderer. That renderer
     * keeps the scene mesh but uses a newly created ScreenShader material instead of the scene
     * one.
     */
    private void addRenderObject(Theater theater, Hashtable<Integer, Object> ht, SceneObject so) {
        RenderObjectDescription ro = (RenderObjectDescription) so;
        MeshRenderer meshRenderer = new MeshRenderer();

        RenderObject renderObject = new RenderObject();
        renderObject.name = so.name;

        meshRenderer.mesh = (Mesh) ht.get(ro.meshId);
        Material mat = (Material) ht.get(ro.materialId);
        BrivalixSDK.Log.info(String.format("Creating object %s with material %s", so.name, mat.shaderName));
        switch (mat.shaderName) {
            // replace video screen with our raycast
            case "ScreenShader":
                BrivalixSDK.Log.info("Found video screen shader, replacing");
                renderObject = new RaycastNavigator();
                renderObject.name = so.name;

                ScreenShaderRenderer screenRenderer = new ScreenShaderRenderer();

                screenRenderer.mesh = meshRenderer.mesh;
                screenRenderer.setMaterial(Material.create(Shader.find("ScreenShader"), "Screen", Utils.defaultSettings()));
                screenRenderer.setInverted(false);
                meshRenderer = screenRenderer;
                break;

            default:
                meshRenderer.setMaterial(mat);
                break;
        }

        // Set after the switch so that both branches take the scene material's _MainTex
        // offset/scale.
        meshRenderer.mainTexST = mat.mainTexST;
        renderObject.setRenderer(meshRenderer);
        renderObject.renderQueue = ro.renderQueue;
        theater.add(renderObject);
    }


    /**
     * Assets are loaded before the objects so each render object can resolve its ids. Objects are
     * added in file order, and types other than the two handled here are ignored.
     */
    @Override
    public Theater createScene() throws UniformException {
        Theater theater = new Theater();

        Hashtable<Integer, Object> ht = loadAssets();

        for (int i = 0; i < objects.size(); i++) {
            SceneObject so = objects.get(i);
            switch (so.type) {
                case "TheaterDescription":
                    addTheaterDescription(theater, so);
                    break;

                case "RenderObject":
                    addRenderObject(theater, ht, so);
                    break;
            }
        }

        return theater;
    }
}
