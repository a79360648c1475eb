package com.selnolix.FlashLight;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds the XML request sent to the resource server, one element per value, in the form of the
 * server's answer.
 */
public class ThemeDownLoadRequestTemplate {

	public static String getAppCurrentVersionParams(String appVersion, String systemVersion,
			String imei, String appName, String appId, String resourceId, String otherInfo) {
		Document document = DocumentHelper.createDocument();
		// Child elements appear in argument order. dom4j escapes their text when it writes the
		// XML.
		Element root = document.addElement("Request");
		root.addElement("AppVersion").setText(appVersion);
		root.addElement("SystemVersion").setText(systemVersion);
		root.addElement("IMEI").setText(imei);
		root.addElement("AppName").setText(appName);
		root.addElement("AppId").setText(appId);
		root.addElement("ResourceId").setText(resourceId);
		root.addElement("OtherInfo").setText(otherInfo);
		// asXML includes the XML declaration, so the string is a whole document.
		return document.asXML();
	}
}
