/*
 * Stand-in for FancyCoverFlow (at.technikum.mti.fancycoverflow), which no registry here serves: an
 * android.widget.Gallery whose items shrink and turn away as they leave the centre. Unselected
 * items are faded by the Gallery itself; their saturation is left as it is.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FancyCoverFlow extends Gallery {

    private final Camera mCamera = new Camera();
    private float mUnselectedScale = 1;
    private int mMaxRotation;
    private float mScaleDownGravity = 0.5f;
    private int mActionDistance = Integer.MAX_VALUE;

    public FancyCoverFlow(Context context) {
        super(context);
    }

    public void setUnselectedSaturation(float saturation) {
        // Saturation is not changed.
    }

    public void setUnselectedScale(float scale) {
        mUnselectedScale = scale;
    }

    public void setMaxRotation(int degrees) {
        mMaxRotation = degrees;
    }

    /** Where items shrink towards: 0 is their top, 1 their bottom. */
    public void setScaleDownGravity(float gravity) {
        mScaleDownGravity = gravity;
    }

    /** The distance from the centre at which the effect is full; Integer.MAX_VALUE means half the width. */
    public void setActionDistance(int distance) {
        mActionDistance = distance;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        super.getChildStaticTransformation(child, t);
        float distance = Math.max(1, Math.min(mActionDistance, getWidth() / 2));
        float offset = (child.getLeft() + child.getWidth() / 2f - getWidth() / 2f) / distance;
        float effect = Math.max(-1, Math.min(1, offset));
        float scale = 1 - (1 - mUnselectedScale) * Math.abs(effect);
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(-effect * mMaxRotation);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        matrix.postScale(scale, scale, child.getWidth() / 2f, child.getHeight() * mScaleDownGravity);
        t.setTransformationType(Transformation.TYPE_BOTH);
        return true;
    }
}
