/*
 * Converts AWT key events, given as key code, key location and press or release, into USB keyboard
 * report packets. The key location picks a keymap table that turns the AWT code into a USB code.
 * Modifier keys only update a modifier bitmask that persists across calls; other keys fill the
 * first of six keycode slots. The layout locale is read once at construction and controls how
 * unknown-location keys and shifted keys are handled. On non-Windows hosts, dead keys and some
 * Shift combinations are sent on release instead of press.
 */
package com.fennolio.redirection;

import com.fennolio.redirection.keymap.KeyMap;
import com.fennolio.redirection.protocol.IUSBSendKey;
import com.fennolio.redirection.protocol.RedirPacket;

import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.StringTokenizer;

public class USBKeyProcessor implements KeyProcessor 
{
  /**
   * Modifier byte carried by every packet and kept between calls. Bits 0x01, 0x02, 0x04 and 0x08
   * are left Ctrl, Shift, Alt and Windows; 0x10, 0x20, 0x40 and 0x80 are the right-hand ones, as
   * in the USB HID keyboard report.
   */
  protected byte modifiers;
  protected KeyMap keymap; 
  /**
   * When true, which is the default, sent ordinary keys are flagged for auto keybreak and most
   * releases produce no packet. When false, a release is sent as a report with an empty keycode
   * slot.
   */
  private boolean autoKeybreakModeOn;
  /**
   * Resolved once by the constructor, so later changes to the property or to the default locale
   * are not seen.
   */
  private Locale keymapLocale;
  /**
   * Raised by convertKeyCode when a deferred dead or shifted key goes out on release with auto
   * keybreak off. Only setSendAgain clears it.
   */
  private boolean SendAgain=false;

  public USBKeyProcessor () {
    modifiers = 0;

    keymap = new KeyMap();

    autoKeybreakModeOn = true; 
    keymapLocale = getLocale();
  }

  public void setAutoKeybreakMode(boolean state) {
    autoKeybreakModeOn = state;
  }
  
  public boolean getAutoKeybreakMode() {
    return autoKeybreakModeOn;
  }
    
  /**
   * Builds an empty report with zero keycodes and a zero modifier byte, without touching the
   * stored modifiers field.
   */
  public RedirPacket forSpecialKeys () {	
	DebugOut.logInfo("hid","enter USBKeyProcessor forSpecialKeys ");
	byte outputKeycodes[] = new byte[6];
	outputKeycodes[0] = 0;
	return new IUSBSendKey(outputKeycodes, 0, false);
  }

  /**
   * Returns null when the key has no USB code at its location, or when auto keybreak is on and
   * this event is one that is not sent. Modifier keys return a packet with empty keycodes and the
   * updated modifier byte.
   */
  public RedirPacket convertKeyCode (int keyCode, int keyLocation, boolean keyPress) {
	  Integer usbKeyCode = null;
	  byte outputKeycodes[] = new byte[6];
	  boolean sendAutoKeybreak = false;
	  boolean getin = false;
	  boolean specialKey=false;

	  DebugOut.logInfo("hid",
	  	"Key location: " + keyLocation + "Key code: " + keyCode );



	  // The same AWT code can map to different USB codes on the numpad or the right side, so the
	  // location selects the table.
	  switch (keyLocation) {
  		// Only the ten layouts below fall back to the standard table. Any other locale leaves
  		// usbKeyCode null, so the method returns null.
  		case KeyEvent.KEY_LOCATION_UNKNOWN:
  			DebugOut.logInfo("hid","Location unknown");
  			if(keymapLocale.equals(new Locale("de", "DE"))){	//check for German keyboard
  				DebugOut.logInfo("hid","German keyboard, go get USB");
  				usbKeyCode = keymap.getStandardMap(keyCode);
  				DebugOut.logWarn("hid", "Unknown key position value");
  			break;
  			}//German keyboard
  			if(keymapLocale.equals(new Locale("fr", "FR"))){	//check for FR keyboard
  	  				DebugOut.logInfo("hid","French keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//FR keyboard
  			if(keymapLocale.equals(new Locale("pt", "BR"))){	//check for PT keyboard
  	  				DebugOut.logInfo("hid","BR Portugese keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//PT keyboard
  			if(keymapLocale.equals(new Locale("es", "ES"))){	//check for ES keyboard
  	  				DebugOut.logInfo("hid","ES keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//ES keyboard
  			if(keymapLocale.equals(new Locale("it", "IT"))){	//check for IT keyboard
  	  				DebugOut.logInfo("hid","IT keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//IT keyboard
  			if(keymapLocale.equals(new Locale("et", "EE"))){	//check for EE keyboard
  	  				DebugOut.logInfo("hid","EE keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//EE keyboard 
  			if(keymapLocale.equals(new Locale("tr", "TR"))){	//check for TR keyboard
  	  				DebugOut.logInfo("hid","TR keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//TR keyboard
  			
  			if(keymapLocale.equals(new Locale("sv", "SE"))){	//check for SE keyboard
  	  				DebugOut.logInfo("hid","SE keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//SE keyboard
  			if(keymapLocale.equals(new Locale("fi", "FI"))){	//check for FI keyboard
  	  				DebugOut.logInfo("hid","FI keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//FI keyboard
  			if(keymapLocale.equals(new Locale("fr", "CH"))){	//check for  Swiss French keyboard
  	  				DebugOut.logInfo("hid","Swiss-French keyboard, go get USB for "+ keyCode);
  	  				usbKeyCode = keymap.getStandardMap(keyCode);
  	  				DebugOut.logWarn("hid", "Unknown key position value");
  	  			break;
  	  			}//Swiss French keyboard
  			
  			DebugOut.logWarn("hid", "Key located in unknown position");	
  			break;

  			// standard key presses 
  		case KeyEvent.KEY_LOCATION_STANDARD: {
  			DebugOut.logInfo("hid","Location STD");
  			usbKeyCode = keymap.getStandardMap(keyCode);
  			

  			break;
  			}
  			// modifier keys, left 
  		case KeyEvent.KEY_LOCATION_LEFT: {
  			DebugOut.logInfo("hid","Location LT");
  			usbKeyCode = keymap.getLeftMap(keyCode);
  			
  			break;
  			}

  			// modifier keys, right
  		case KeyEvent.KEY_LOCATION_RIGHT: {
  			DebugOut.logInfo("hid","Location RT");
  			usbKeyCode = keymap.getRightMap(keyCode);
  			
  			break;
  			}

  			// key pad keys 
  		case KeyEvent.KEY_LOCATION_NUMPAD: {
  			DebugOut.logInfo("hid","Location NUM");
  			usbKeyCode = keymap.getKeypadMap(keyCode);
 
  			break;
  			}

  		default:
  			DebugOut.logWarn("hid", "Unknown key position value");
  			break;
	  }



    DebugOut.logInfo("hid", "keyPress = " + keyPress);
    DebugOut.logInfo("hid",
                 "keycode for key: " + KeyEvent.getKeyText(keyCode) + " = 0x" + 
                 Integer.toHexString(keyCode) + " " + usbKeyCode);
    
    // Checked before the modifier switch, so an unmapped key never changes the modifier state.
    if (usbKeyCode == null) {
		   
		// unknown/unsupported key code
		DebugOut.logWarn("hid",
		   "Unknown keycode for key: " + KeyEvent.getKeyText(keyCode) 
		   + " = " + keyCode);
		return null;	
    }
    else {
		// Modifier keys leave every keycode slot zero, so their packet reports only the new
		// modifier state.
		switch (keyCode) {
	      // Alt, Ctrl, Shift and Windows keys usually represent a group of keys and
	      // require special handling.
	      
		case KeyEvent.VK_SHIFT:
	          	// A left location sets the left bit. Any other location, including standard or
	          	// unknown, uses the right-hand bit.
	          	if (keyLocation == KeyEvent.KEY_LOCATION_LEFT) {
			  // if we didn't do this then pressing left shift and 
			  // pressing/releasing right shift would send incorrect `no
			  // shift' key messages
			  	if (keyPress) {
			    	modifiers |= 0x02;
		  		}
			  	else {
			    	modifiers &= ~0x02;
		  		}
	          	} 
				else {
					if (keyPress) {
					modifiers |= 0x20;
	            		} 
					else {
                		modifiers &= ~0x20;
		  			}
	          	}
				break;
	      	
		case KeyEvent.VK_CONTROL:
		  		if (keyLocation == KeyEvent.KEY_LOCATION_LEFT) {
			  // if we didn't do this then pressing left control and 
			  // pressing/releasing right control would send incorrect `no
			  // control' key messages
					if (keyPress) {
					modifiers |= 0x01;
	            		} 
					else {
                		modifiers &= ~0x01;
		  			}
	          	} 
				else {
					if (keyPress) {
					modifiers |= 0x10;
	            		} 
					else {
                		modifiers &= ~0x10;
		  			}
	          	}
				break;
	      	
		case KeyEvent.VK_ALT:
				if (keyLocation == KeyEvent.KEY_LOCATION_LEFT) {
			  // if we didn't do this then pressing left alt and 
			  // pressing/releasing right alt would send incorrect `no alt'
			  // key messages
			  		if (keyPress) {
			    	modifiers |= 0x04;
		  			} 
			  		else {
			    	modifiers &= ~ 0x04;
		  			}
	          	} 
				else {
					if (keyPress) {
					modifiers |= 0x40;
	            		} 
					else {
                		modifiers &= ~0x40;
		  			}
	          	}
				break;

		case KeyEvent.VK_WINDOWS:
				if (keyLocation == KeyEvent.KEY_LOCATION_LEFT) {
					if (keyPress) {
					modifiers |= 0x08;
	            		} 
					else {
                		modifiers &= ~0x08;
		  			}
	          	} 
				else {
					if (keyPress) {
					modifiers |= 0x80;
	            		} 
					else {
                		modifiers &= ~0x80;
		  			}
	          	}
				break;
	      	
		// AltGr sets the right Alt bit 0x40, but only when reported at the standard location;
		// otherwise the modifiers stay unchanged.
		case KeyEvent.VK_ALT_GRAPH: 
			DebugOut.logInfo("hid","enter VK_ALT_GRAPH");
				if (keyLocation == KeyEvent.KEY_LOCATION_STANDARD) { 
					if (keyPress) {
						modifiers |= 0x40;
					} 
					else {
						modifiers &= ~0x40;
					}
				}
				break;
	      // Normal modifiers are allowed to pass through

		default:
		DebugOut.logDebug("hid","modifiers == "+modifiers);
				// On Windows every press is sent with its keycode, and every release takes the
				// not-sent path below.
				if(isWindows()){
				if(keyPress) getin=true; 
				}	
				// For example, on a German layout with only left Shift held (modifiers 0x02),
				// pressing 3 is held back. On release withShiftKey is still true, so the code goes
				// out with 0x02 set.
				if(!isWindows()){
				// dead keys and shifted keys are sent on release
				if (keyPress) {
					if(!isDeadKey(keyCode)){
						if(!withShiftKey(keyCode, modifiers)) getin=true;
					}
				}
				else{
				 	if(isDeadKey(keyCode) || withShiftKey(keyCode, modifiers)){
				 		DebugOut.logInfo("hid","enter <getin> for dead key and withshift key");
				 		// With no automatic break coming, SendAgain lets the caller see that this
				 		// key went out on release.
				 		if(!autoKeybreakModeOn){
				 			DebugOut.logInfo("hid","enter sendAgain");
				 			SendAgain=true;
				 		}
						getin=true;
				 	}
				 	
				 }
				}
			// Only slot 0 is filled, so at most one non-modifier key is reported per packet.
			if(getin){ 		
          		outputKeycodes[0] = usbKeyCode.byteValue();
				if (autoKeybreakModeOn) {
					sendAutoKeybreak = true;
				}
      		}
			else{
			    	// With auto keybreak on, unsent events are dropped as null. Num, Caps and
			    	// Scroll Lock are the exception: they still get a packet with an empty keycode
			    	// slot.
			    	if(autoKeybreakModeOn){
			    		if(keyCode == KeyEvent.VK_NUM_LOCK || keyCode == KeyEvent.VK_CAPS_LOCK || keyCode == KeyEvent.VK_SCROLL_LOCK) outputKeycodes[0]=0;
			    		else return null;			    		
			    	}
		

			}
      }
      
    	DebugOut.logInfo("hid",
                 "modifiers: " + modifiers + " sendAutoKeybreak: " + sendAutoKeybreak);
    	return new IUSBSendKey(
  				outputKeycodes, modifiers, sendAutoKeybreak);
    }
  }



  /**
   * Treats the five listed VK_DEAD codes, the inverted exclamation mark and VK_UNDEFINED as dead
   * keys; every other code returns false.
   */
  private boolean isDeadKey(int keyCode) {
    boolean isDeadKey=false;
    switch(keyCode){
    	case KeyEvent.VK_DEAD_ACUTE:
    		isDeadKey=true;
    	break;
    	
    	case KeyEvent.VK_DEAD_CIRCUMFLEX:
    		isDeadKey=true;
    	break;
    	
    	case KeyEvent.VK_DEAD_GRAVE:
    		isDeadKey=true;
    	break;
    	
    	case KeyEvent.VK_DEAD_TILDE:
    		isDeadKey=true;
    	break;
    	
    	case KeyEvent.VK_DEAD_CARON:
    		isDeadKey=true;
    	break;
    	
    	case KeyEvent.VK_INVERTED_EXCLAMATION_MARK:
    		isDeadKey=true;
    	break;
    	
    	case KeyEvent.VK_DEAD_DIAERESIS:
    		isDeadKey=true;
    	break;
    	case KeyEvent.VK_UNDEFINED:
    		isDeadKey=true;
    	break;    	

    }
    DebugOut.logInfo("hid","isDeadKey = "+isDeadKey);
    return isDeadKey;
  }
  
  // keys that need special handling when typed with only shift held, per keyboard layout
  private boolean withShiftKey(int keyCode, int modifier) {
	  DebugOut.logDebug("hid","enter withShiftKeyi, modifier == "+modifier);
	  boolean withShiftKey=false;
	  // Only Shift alone qualifies. Both shifts (0x22) or Shift+Ctrl (0x03) return false before
	  // any layout is checked.
	  if(modifier != 0x02 && modifier != 0x20)
			return false;
	  
	// Locales are matched on language and country. An unlisted locale, or a key not in its list,
	// returns false.
	if(keymapLocale.equals(new Locale("de", "DE"))){	//for German keyboards
		  switch(keyCode){
		  case KeyEvent.VK_3:
		  	withShiftKey=true;
		  break;
	  	}
	  }
	
	  else if(keymapLocale.equals(new Locale("fr", "FR"))){	//for French keyboards
		  switch(keyCode){
		  case KeyEvent.VK_RIGHT_PARENTHESIS:
			  withShiftKey=true;
		  break;
		  case KeyEvent.VK_DOLLAR:
			  withShiftKey=true;
		  break;
		  case KeyEvent.VK_EXCLAMATION_MARK:
			  withShiftKey=true;
		  break;
		  case KeyEvent.VK_ASTERISK:
		 	withShiftKey=true;
		   break;
		  }
	  }

	  else if(keymapLocale.equals(new Locale("en", "GB"))){	//for UK keyboards
		  switch(keyCode){
		  case KeyEvent.VK_3:
			  withShiftKey = true;
		  break;
		  case KeyEvent.VK_BACK_QUOTE:
			  withShiftKey = true;	
		  break;
	  }
	}
	
	  else if(keymapLocale.equals(new Locale("it", "IT"))){	//for Italian keyboards
		  switch(keyCode){
		  case KeyEvent.VK_3:
			  withShiftKey = true;
			  break;
	  }
	  }
	  
	  else if(keymapLocale.equals(new Locale("et", "EE"))){	//for Estonian keyboards
		  switch(keyCode){
		  case KeyEvent.VK_4:
			  withShiftKey = true;
			  break;
	  }
	  }
	  
	  
	  else if(keymapLocale.equals(new Locale("es", "ES"))){	//for Spanish keyboards
		  switch(keyCode){
		  case KeyEvent.VK_3:
			  withShiftKey = true;
			  break;
	  }
	  }
	  
	  
	  else if(keymapLocale.equals(new Locale("tr", "TR"))){	//for Turkish keyboards
		  switch(keyCode){
		  case KeyEvent.VK_I:
			  withShiftKey = true;
			  break;
	  }
	  }

	  DebugOut.logInfo("hid","withShiftKey == "+" "+withShiftKey);
	  return withShiftKey; 
  }
  /**
   * Reads "redirlib.keymap" as language_country, so "fr_CH" becomes Locale("fr","CH"). Text after
   * a second underscore is ignored. A value without an underscore gets an empty country, which
   * matches none of the locales this class checks.
   */
  private Locale getLocale(){
	  Locale thisLocale = null;
	  String keymapLocaleString=null;
	keymapLocaleString = System.getProperty("redirlib.keymap");
	if(keymapLocaleString!=null){
		String[] keymapLocaleSplit = keymapLocaleString.split("_");
		thisLocale=new Locale(keymapLocaleSplit[0],keymapLocaleSplit.length > 1 ? keymapLocaleSplit[1] : "");
		    
	}
	else {
	thisLocale=Locale.getDefault();
	}
	 
	  return thisLocale;
	  
  }

  /**
   * Uses the first whitespace-separated token of os.name, so "Windows 10" counts as Windows. The
   * check runs again on every call.
   */
  private boolean isWindows(){		//check OS type
	  boolean isWindows=false;
	String OS = System.getProperties().getProperty("os.name");
	StringTokenizer st = new StringTokenizer(OS);
    String osString=st.nextToken();
    DebugOut.logInfo("hid","OS is == "+" "+osString);
    if(osString.equals("Windows")){
    	isWindows = true;
    }
	return isWindows;
  }
  public boolean getSendAgain(){
	  return SendAgain;
  }
  
  public void setSendAgain(boolean newSend){
	  SendAgain = newSend;
  }
}
