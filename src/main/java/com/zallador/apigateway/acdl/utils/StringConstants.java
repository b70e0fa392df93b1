package com.zallador.apigateway.acdl.utils;

import java.nio.charset.Charset;

/**
 * Constants class that contains static field values of Chars, Strings and UTF-8 Charset. 
 * 
 */
public interface StringConstants {
	 /**
	  * Interface fields are implicitly public static final. These char and String values are
	  * compile-time constants inlined into callers, so changing one needs the callers recompiled.
	  * The %xNN notes give each character's hex code point.
	  */
	 char CHAR_DOUBLE_QUOTE = '"'; // %x22
	 char CHAR_EXCLAMATION_MARK = '!'; // %x21
	 char CHAR_HASH = '#'; // %x23
	 char CHAR_DOLLAR = '$'; // %x24
	 char CHAR_PERCENTAGE = '%'; // %x25
	 char CHAR_AMPERSAND = '&'; // %x26
	 char CHAR_APOSTROPHE = '\''; // %x27
	 char CHAR_LEFT_PARENTHESIS = '('; // %x28
	 char CHAR_RIGHT_PARENTHESIS = ')'; // %x29
	 char CHAR_ASTERISK = '*'; // %x2A
	 char CHAR_PLUS = '+'; // %x2B
	 char CHAR_COMMA = ','; // %x2C
	 char CHAR_HYPHEN = '-'; // %x2D
	 char CHAR_DOT = '.'; // %x2E
	 char CHAR_SLASH = '/'; // %x2F
	 char CHAR_COLON = ':'; // %x3A
	 char CHAR_SEMI_COLON = ';'; // %x3B
	 char CHAR_LESS_THAN = '<'; // %x3C
	 char CHAR_EQUAL = '='; // %x3D
	 char CHAR_GREATER_THAN = '>'; // %x3E
	 char CHAR_QUESTION_MARK = '?'; // %x3F
	 char CHAR_AT_SIGN = '@'; // %x40
	 char CHAR_LEFT_SQUARE_BRACKET = '['; // %x5B
	 char CHAR_BACKSLASH = '\\'; // %x5C
	 char CHAR_RIGHT_SQUARE_BRACKET = ']'; // %x5D
	 char CHAR_CARET = '^'; // %x5E
	 char CHAR_UNDERSCORE = '_'; // %x5F
	 char CHAR_LEFT_CURLY_BRACE = '{'; // %x7B
	 char CHAR_RIGHT_CURLY_BRACE = '}'; // %x7D
	 char CHAR_TILDE = '~'; // %x7E

	 char CHAR_SPACE = ' '; // %x20

	 char CHAR_ONE = '1'; // %x31
	 char CHAR_TWO = '2'; // %x32
	 char CHAR_THREE = '3'; // %x33
	 char CHAR_FOUR = '4'; // %x34
	 char CHAR_FIVE = '5'; // %x35
	 char CHAR_SIX = '6'; // %x36
	 char CHAR_SEVEN = '7'; // %x37
	 char CHAR_EIGHT = '8'; // %x38
	 char CHAR_NINE = '9'; // %x39
	 char CHAR_ZERO = '0'; // %x30

	 String STR_DOUBLE_QUOTE = "\""; // %x22
	 String STR_EXCLAMATION_MARK = "!"; // %x21
	 String STR_HASH = "#"; // %x23
	 String STR_DOLLAR = "$"; // %x24
	 String STR_PERCENTAGE = "%"; // %x25
	 String STR_AMPERSAND = "&"; // %x26
	 String STR_APOSTROPHE = "'"; // %x27
	 String STR_LEFT_PARENTHESIS = "("; // %x28
	 String STR_RIGHT_PARENTHESIS = ")"; // %x29
	 String STR_ASTERISK = "*"; // %x2A
	 String STR_PLUS = "+"; // %x2B
	 String STR_COMMA = ","; // %x2C
	 String STR_HYPHEN = "-"; // %x2D
	 String STR_DOT = "."; // %x2E
	 String STR_SLASH = "/"; // %x2F
	 String STR_COLON = ":"; // %x3A
	 String STR_SEMI_COLON = ";"; // %x3B
	 String STR_LESS_THAN = "<"; // %x3C
	 String STR_EQUAL = "="; // %x3D
	 String STR_GREATER_THAN = ">"; // %x3E
	 String STR_QUESTION_MARK = "?"; // %x3F
	 String STR_AT_SIGN = "@"; // %x40
	 String STR_LEFT_SQUARE_BRACKET = "["; // %x5B
	 String STR_BACKSLASH = "\\"; // %x5C
	 String STR_RIGHT_SQUARE_BRACKET = "]"; // %x5D
	 String STR_CARET = "^"; // %x5E
	 String STR_UNDERSCORE = "_"; // %x5F
	 String STR_LEFT_CURLY_BRACE = "{"; // %x7B
	 String STR_RIGHT_CURLY_BRACE = "}"; // %x7D
	 String STR_TILDE = "~"; // %x7E

	 String STR_SPACE = " "; // %x20

	 String STR_NEWLINE = "\n";

	 /**
	  * getFirstValue returns this for a null or empty list.
	  */
	 String STR_EMPTY = "";

	 String STR_ONE = "1"; // %x31
	 String STR_TWO = "2"; // %x32
	 String STR_THREE = "3"; // %x33
	 String STR_FOUR = "4"; // %x34
	 String STR_FIVE = "5"; // %x35
	 String STR_SIX = "6"; // %x36
	 String STR_SEVEN = "7"; // %x37
	 String STR_EIGHT = "8"; // %x38
	 String STR_NINE = "9"; // %x39
	 String STR_ZERO = "0"; // %x30

	 String STR_AT_SIGN_AND_UNDERSCORE = STR_AT_SIGN + STR_UNDERSCORE; // %x40_%x5F
	 String STR_AT_SIGN_AND_PERCENTAGE = STR_AT_SIGN + STR_PERCENTAGE; // %x40_%x25
	 String STR_APOSTROPHE_AND_APOSTROPHE = STR_APOSTROPHE + STR_APOSTROPHE; // %x27_%x27
	 String STR_PERCENATAGE_AND_APOSTROPHE = STR_PERCENTAGE + STR_APOSTROPHE; // %x25_%x27
	 String STR_SLOT_VALUE_SEPERATOR_AND_EQUAL = STR_COMMA + STR_EQUAL; // %x2C_%x3D
	 String STR_SLASH_AND_PERCENTAGE = STR_SLASH + STR_PERCENTAGE; // %x2F_%x25
	 String STR_BACK_SLASH_AND_UNDERSCORE = STR_BACKSLASH + STR_UNDERSCORE; // %x5C_%x5F

	/**
	 * Charset.forName throws for unsupported names, but every Java platform is required to support
	 * UTF-8.
	 */
	public static final String UTF8 = "UTF-8";
	/**
	 * Not a compile-time constant; it is resolved when the interface is initialized.
	 */
	public static final Charset CHARSET_UTF8 = Charset.forName(UTF8);
}
