package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.liseuse.LiseuseActivity;

import java.util.List;
import java.util.Map;

/**
 * Open a pdf file in liseuse
 */
public class LiseuseDynamicFunction extends DynamicFunction {

    /**
     * Arguments are the PDF URL and a position, both passed as strings. Fewer than two arguments
     * throws.
     */
    @Override
    public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {

        // Find current activity
        Context context = env.getWidget().getContext();

        // Create an intent to open the LiseuseActivity class
        Intent i = new Intent(context, LiseuseActivity.class);

        // Define PDF path
        Bundle b = new Bundle();
        // Concatenating with "" turns any value into text, and null becomes "null".
        b.putString("urlPDF", "" + arguments.get(0));
        b.putString("position", "" + arguments.get(1));
        i.putExtras(b);

        // Open LiseuseActivity
        context.startActivity(i);

        return null;

    }

}
