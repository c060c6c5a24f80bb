/*
 * Robolectric shadow that makes RenderScript.create throw RSRuntimeException, so the code under
 * test takes its path for devices without RenderScript when a test lists this shadow in its
 * configuration.
 */
package com.fennolor.art.studio;

import android.content.Context;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device without RenderScript: blurry then blurs with its own stack blur. */
@Implements(RenderScript.class)
public class NoRenderScriptShadow {

    @Implementation
    protected static RenderScript create(Context context) {
        throw new RSRuntimeException("no RenderScript");
    }
}
