/*
 * Holds drawing settings for a verification-code image (size, noise lines, font, character
 * spacing, stroke, baseline) plus a random generator that the private constructor creates.
 */
package com.cmcm.util;

import java.util.Random;

public class VerificationCodeUtil {
		
		private static volatile VerificationCodeUtil instance;
		private static final String TAG = VerificationCodeUtil.class.getCanonicalName();

        private int imageWidth = 120;
        private int imageHeight = 50;

        private int noiseLineCount = 5;
        
        private int fontSize = 15;
        private int charSpacingX = 15;
        private int charSpacingY = 20;

        private int strokeWidth = 1;

        private int textBaseline = 25;
        
        
        private Random random = null;
       
        private VerificationCodeUtil(){
        	super();
        	random  = new Random();
        }

}
