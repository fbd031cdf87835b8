/*
 * Shares content through an Android chooser. The platform "email" sends an HTML-formatted subject
 * and body. Any other platform string takes the plain-text path, which also attaches an image URL
 * when one is given. Both paths need a String platform and a Map holding "title", "content" and an
 * optional "image", and the call returns null.
 */
package com.evdarix.ml451.core.widget.engine.functions.utilities;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;

import java.util.List;
import java.util.Map;

public class ShareDynamicFunction extends DynamicFunction {

	@Override
	public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
		if (arguments.size() < 2 || !(arguments.get(0) instanceof String) || !(arguments.get(1) instanceof Map)) {
			return null;
		}

		String platform = (String)arguments.get(0);
		Map<String, Object> params = (Map<String, Object>)arguments.get(1);

		// Only "email" is matched exactly; every other name goes to shareByFacebook, not just a
		// social one.
		if (platform.equals("email")) {
			shareByEmail(params, env);
		} else {
			shareByFacebook(params, env);
		}

		return null;
	}

	void shareByEmail(Map<String, Object> params, InstructionsEngineEnvironment env)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		// The title is parsed as HTML; the content is first passed through Strings.cleanHTML and
		// then parsed too.
		intent.putExtra(Intent.EXTRA_SUBJECT,Html.fromHtml((String)params.get("title")));
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Strings.cleanHTML((String) params.get("content"))));
		env.getWidget().getContext().startActivity(Intent.createChooser(intent, "Select your email"));
	}

	void shareByFacebook(Map<String, Object> params, InstructionsEngineEnvironment env) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, (String)params.get("title"));
		intent.putExtra(Intent.EXTRA_TEXT, (String)params.get("content"));

		if (params.get("image") != null) {
			if (params.get("image") instanceof String && (((String)params.get("image")).startsWith("http://") || ((String)params.get("image")).startsWith("https://"))) {
                intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse((String)params.get("image")));
			}
		}

		env.getWidget().getContext().startActivity(Intent.createChooser(intent, "Share by "));
	}

}
