package com.github.veldetor.simpleseasons.Util;

public class Util_Colours {
	
	public String replaceColour(String text) { //turn &-colour codes into chat colours
		
		return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00A7$1");
		
	}
	
	public String extractColour(String text) { //get the &-colour codes the text begins with
		
		return text.replaceAll("^((&[0-9a-fk-orA-FK-OR])*).*$", "$1");
		
	}
	
}
