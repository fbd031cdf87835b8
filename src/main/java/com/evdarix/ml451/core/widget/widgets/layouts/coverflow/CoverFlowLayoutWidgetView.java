/*
 * Shows a horizontal pager with a tablet-style page transition inside a layout widget, filled with
 * twenty sample text pages on random colors. loadParams replaces any existing pager with a new one
 * and its adapter. layoutSubviews then positions and sizes that pager, so loadParams must have run
 * before the first layout pass.
 */
package com.evdarix.ml451.core.widget.widgets.layouts.coverflow;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.evdarix.ml451.core.additions.Colors;
import com.evdarix.ml451.core.widget.base.SubwidgetLayoutWidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;

import java.util.Map;
import java.util.Random;

public class CoverFlowLayoutWidgetView extends SubwidgetLayoutWidgetView {

    private JazzyViewPager mCoverFlow;

    public CoverFlowLayoutWidgetView(InstructionsEngineEnvironment environment, RunnableInstruction preparationEngine, RunnableInstruction runnable, String baseContext, String context, Integer column) {
        super(environment, preparationEngine, runnable, baseContext, context, column);
    }

    @Override
    public void loadParams(Map<String, Object> params, Map<String, Object> previousParams) {
        super.loadParams(params, previousParams);

        setBackgroundColor(Colors.asColor("green"));

        // Removing the old pager first keeps repeated loads from stacking pagers in this view.
        if (mCoverFlow != null) {
            removeView(mCoverFlow);
        }
        mCoverFlow = new JazzyViewPager(getContext());
        mCoverFlow.setTransitionEffect(JazzyViewPager.TransitionEffect.Tablet);
        mCoverFlow.setBackgroundColor(Colors.asColor("blue"));

        mCoverFlow.setAdapter(new SampleAdapter());

        addView(mCoverFlow);
    }

    @Override
    public void layoutSubviews(int width, int height) {
        super.layoutSubviews(width, height);
        // The pager starts at half the width and is a fifth as wide, e.g. a 1000-pixel width
        // places a 200-pixel pager at x 500.
        mCoverFlow.setX(width/2);
        mCoverFlow.setY(0);
        mCoverFlow.setLayoutParams(new FrameLayout.LayoutParams(width / 5, height));
        // Children are not clipped, so neighbouring pages can draw outside the pager's narrow
        // bounds.
        mCoverFlow.setClipChildren(false);

    }

    private class SampleAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView v = new TextView(getContext());
            // nextInt(255) gives 0 to 254 for each color channel.
            Random rand = new Random();
            v.setBackgroundColor(Color.rgb(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255)));
            v.setText("test a la noix");
            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Each page is registered with the pager under its position, which the pager's
            // transition effect uses.
            mCoverFlow.setObjectForPosition(v, position);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 20;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key object, so matching is by identity.
            return view == object;
        }
    }

}
