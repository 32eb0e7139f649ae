/*
 * Checks that ShaderLibrary returns both vertex and fragment source for every program name, using
 * the name as the assertion message so a failure shows which program lacks source. It also checks
 * that only the separately named stereo program reads u_eye.
 */
package co.brivalix.shaders;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShaderLibraryTest {
    @Test
    public void givesBothSourcesForEveryProgram() {
        for (String name : new String[] {"Diffuse", "Cutout", "ScreenShader", "ScreenShaderEXT", "ScreenLitBasic",
                "Tranparent", "SelfIlum", "360Video", "360VideoWindow", "360VideoStereo"}) {
            assertNotNull(name, ShaderLibrary.getVertexShader(name));
            assertNotNull(name, ShaderLibrary.getFragmentShader(name));
        }
        // The stereo program has a name of its own: the mono "360Video" stays.
        assertFalse(ShaderLibrary.getFragmentShader("360Video").contains("u_eye"));
        // The stereo source contains u_eye, which the mono program must not.
        assertTrue(ShaderLibrary.getFragmentShader("360VideoStereo").contains("u_eye"));
    }
}
