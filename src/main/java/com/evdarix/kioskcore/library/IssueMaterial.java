/*
 * Parses a product's material.xml into a nested map once, at construction, then answers per-page
 * queries. Every accessor walks material, data and page, picks page i, and reads its hdpage or
 * ldpage sub-map. Paths join the product directory with that entry's cleaned src.
 */
package com.evdarix.kioskcore.library;

import com.evdarix.foundation.Product;
import com.evdarix.kioskcore.utils.Numbers;
import com.evdarix.kioskcore.utils.XML2Map;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

/**
 * Represents and contains all material.xml data information.
 */
public class IssueMaterial {

	Map<String, Object> mMaterialMap;
	Product mProduct;

	/**
	 * Throws FileNotFoundException when the directory has no material.xml. The stream is closed
	 * even if parsing throws.
	 */
	public IssueMaterial(Product product) throws FileNotFoundException {
		this.mProduct = product;
		FileInputStream stream = new FileInputStream(product.getUri().getPath() + "/material.xml");
		try {
			this.mMaterialMap = XML2Map.getDictionaryForXMLStream(stream);
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				// nothing more can be done if closing fails
			}
		}
	}

	/**
	 * A missing material or data node causes a NullPointerException here.
	 */
	private List<Map<String, Object>> getPagesData() {
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) mMaterialMap.get("material"))
				.get("data");
		return (List<Map<String, Object>>) data.get("page");
	}
	
	public int getNumberOfPages() {
		return getPagesData().size();
	}
	
	/**
	 * i must be below getNumberOfPages(). True for the string "1", the string "true", anything
	 * Numbers.asInt turns into 1, or Boolean true, and false otherwise.
	 */
	public boolean isHdPageEncrypted(int i) {
		Object encrypted = ((Map<String, Object>) getPagesData().get(i)).get("hdpage");
		encrypted = ((Map<String, Object>)encrypted).get("encrypted");
		if (encrypted != null && "1".equals(encrypted)) {
			return true;
		}
		if ("true".equals(encrypted)) {
			return true;
		}
		if (1 == Numbers.asInt(encrypted)) {
			return true;
		}
		if (encrypted instanceof Boolean && ((Boolean)encrypted == true)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same encrypted test as isHdPageEncrypted, applied to ldpage.
	 */
	public boolean isLdPageEncrypted(int i) {
		Object encrypted = ((Map<String, Object>) getPagesData().get(i)).get("ldpage");
		encrypted = ((Map<String, Object>)encrypted).get("encrypted");
		if (encrypted != null && "1".equals(encrypted)) {
			return true;
		}
		if ("true".equals(encrypted)) {
			return true;
		}
		if (1 == Numbers.asInt(encrypted)) {
			return true;
		}
		if (encrypted instanceof Boolean && ((Boolean)encrypted == true)) {
			return true;
		}
		return false;
	}
	
	public String getHdPageSrc(int i) {
		Map<String, Object> page = (Map<String, Object>)((Map<String, Object>) getPagesData().get(i)).get("hdpage");
		String ret = (String)page.get("src");
		// Collapses "/./" segments, e.g. "pages/./p1.jpg" becomes "pages/p1.jpg".
		ret = ret.replace("/./", "/");
		return ret;
	}
	
	public String getLdPageSrc(int i) {
		Map<String, Object> page = (Map<String, Object>)((Map<String, Object>) getPagesData().get(i)).get("ldpage");
		String ret = (String)page.get("src");
		ret = ret.replace("/./", "/");
		return ret;
	}
	
	/**
	 * Joins the product directory and the cleaned src, e.g. "/x" and "pages/p1.jpg" give
	 * "/x/pages/p1.jpg".
	 */
	public String getHdPagePath(int i) {
		return mProduct.getUri().getPath()+"/"+getHdPageSrc(i);
	}
	
	public String getLdPagePath(int i) {
		return mProduct.getUri().getPath()+"/"+getLdPageSrc(i);
	}

	public Product getProduct() {
		return mProduct;
	}
	
}
