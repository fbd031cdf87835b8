/*
 * Reads a slideshow plist from a URL and returns its description as main_title plus a pictures
 * list of normalised photo entries. Each photo that names an image under MLPictureURL or URL
 * becomes a map with an img entry. The map also gets optional height and width, looked up under
 * the ML-prefixed key and then the plain one, and optional caption, title and credit. A null URL
 * or an unreadable plist yields null.
 */
package com.evdarix.ml451.liseuse;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.PlistReader;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.session.SessionAsset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderBoxSlideshowSessionAsset extends SessionAsset {

	public static Map<String, Object> getBoxesSlideshow(String param) {
		Map<String, Object> pictures = null;

		if (param instanceof String && param != null) {
			Map<String, Object> plist = PlistReader.fromUrl(param);

			pictures = new HashMap<String, Object>();
			
			if (plist != null) {
				Map<String, Object> dictionary = (Map<String, Object>) plist;

				pictures.put("main_title", dictionary.get("description"));
				
				List<Map<String, Object>> picturesDictionaryArray = new ArrayList<Map<String, Object>>();

				// Photo paths are appended, after a slash, to the URL as returned by
				// Strings.removeLastComponent with the / separator.
				String urlwithoutlast = Strings.removeLastComponent(param, "/");

				List<Map<String, Object>> photos = (List<Map<String, Object>>) dictionary.get("photos");
				for (Map<String, Object> photo : photos) {
					Map<String, Object> finalPhoto = new HashMap<String, Object>();
					// Photos with neither key are skipped, so the pictures list can be shorter
					// than photos. If the lookup yields null, img ends with a bare slash.
					if (photo.containsKey("MLPictureURL") || photo.containsKey("URL")) {
						String ressources = "";
						Object pictureURL = Maps.getObjectForFirstKey(photo, "MLPictureURL", "URL");
						if (pictureURL != null) {
							ressources = (String) pictureURL;
						}
						String photoURL = urlwithoutlast + "/" + ressources;
						finalPhoto.put("img", photoURL);
						
						Object pictureHeight = Maps.getObjectForFirstKey(photo, "MLPictureHeight", "height");
						if (pictureHeight != null) {
							finalPhoto.put("height", pictureHeight);
						}
						Object pictureWidth = Maps.getObjectForFirstKey(photo, "MLPictureWidth", "width");
						if (pictureWidth != null) {
							finalPhoto.put("width", pictureWidth);
						}
						
						Object caption = Maps.getObjectForFirstKey(photo, "caption");
						if (caption != null) {
							finalPhoto.put("caption", caption);
						}
						
						Object title = Maps.getObjectForFirstKey(photo, "title");
						if (title != null) {
							finalPhoto.put("title", title);
						}
						
						Object credit = Maps.getObjectForFirstKey(photo, "credit");
						if (credit != null) {
							finalPhoto.put("credit", credit);
						}
						
						picturesDictionaryArray.add(finalPhoto);
					}
				}

				pictures.put("pictures", picturesDictionaryArray);
			} else {
				pictures = null;
			}
		}
		return pictures;
	}
}
