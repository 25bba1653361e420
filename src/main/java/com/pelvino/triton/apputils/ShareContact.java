/*
 * Encodes a shared phone contact as a chat message and decodes it back. toMessage puts the name,
 * number and invite flag into tags, Base64-encodes the text through AppUtils and adds a fixed
 * bracketed prefix in front. isContactMessage and fromMessage recognise that prefix, and
 * fromMessage decodes the rest and reads each tag with ValueParser.
 */
package com.pelvino.triton.apputils;

import com.pelvino.triton.MainActivity;

public class ShareContact {

	/**
	 * Built once from MainActivity.getString2 when the class loads; encoding and detection both
	 * depend on this exact text.
	 */
	private static final String contactPrefix = "["+ MainActivity.getString2(1)+"_app_contact]";
	
	public String name;
	public String number;
	public boolean isMocaInvite;
	
	private String contactMsg = null;
	
	public ShareContact(String name, String number, boolean isMocaInvite) {
		super();
		this.name = name;
		this.number = number;
		this.isMocaInvite = isMocaInvite;
	}
	
	public static boolean isContactMessage(String msg){
		if(msg != null) {
			return msg.startsWith(contactPrefix);
		}
		return false;
	}
	
	/**
	 * Returns null for null or unprefixed input and for any decoding error. replace removes every
	 * occurrence of the prefix, not only the leading one. false is passed as the fallback for the
	 * invite flag, and the decoded tag text is kept in contactMsg for toString.
	 */
	public static ShareContact fromMessage(String msg) {
		ShareContact contact = null;
		if(msg != null) {
			// Extract contact information
			try {
				if(msg.startsWith(contactPrefix)) {

					msg = AppUtils.base64Decode(msg.replace(contactPrefix, ""));
					
					String name = ValueParser.extractTagValue(msg, "name");
					String number = ValueParser.extractTagValue(msg, "number");
					boolean isMocaInvite = ValueParser.parseBoolean(ValueParser.extractTagValue(msg, 
							"ismocainvite"), false);
					
					contact = new ShareContact(name, number, isMocaInvite);
					try {
						contact.contactMsg = msg;
					} catch(Exception ex) {};
				}
			} catch(Exception ex) {}
		}
		return contact;
	}
	public String getFormattedName() {
		// Wraps the raw name in HTML bold tags; a null name shows as the text "null".
		return "<b>" + name + "</b>";
	}
	
	/**
	 * Values are appended as they are, so a null name or number becomes the text "null" inside its
	 * tag.
	 */
	public String toMessage() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<contact>");
		
		buffer.append("<name>");
		buffer.append(name);
		buffer.append("</name>");
		
		buffer.append("<number>");
		buffer.append(number);
		buffer.append("</number>");
		
		buffer.append("<ismocainvite>");
		buffer.append(isMocaInvite);
		buffer.append("</ismocainvite>");
		
		buffer.append("</contact>");
		
		return contactPrefix +  AppUtils.base64Encode(buffer.toString(),true);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ShareContact{" + "name='");
		buffer.append(name);
		buffer.append('\'');
		buffer.append(", number='");
		buffer.append(number);
		buffer.append('\'');
		buffer.append(", isMocaInvite='");
		buffer.append(isMocaInvite);
		buffer.append('\'');
		buffer.append(", contactMsg='");
		buffer.append(contactMsg);
		buffer.append('\'');
		buffer.append('}');
		return buffer.toString();
	}
}
