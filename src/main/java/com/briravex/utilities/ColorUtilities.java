/*
 * Color helpers on packed ARGB ints: resource lookup across API levels, linear blending, and
 * per-channel clamped subtraction and addition.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

public class ColorUtilities {
	@SuppressLint("NewApi")
	public static int getColorFromResource(Context context, int id) {
        // From Marshmallow the theme-taking overload is used with a null theme; earlier versions
        // only have the one-argument form.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getResources().getColor(id,null) : context.getResources().getColor(id));
	}

	public static int blend(int color1, int color2, float ratio) {
	    // The ratio is clamped to [0,1]: 0 returns color1's channels and 1 returns color2's.
	    float f2 = Math.max(0, Math.min(ratio, 1));
	    float f1 = 1 - f2;
	    // The shift is masked because >> on an int sign-extends, which would give a negative alpha
	    // for alpha values of 0x80 and above.
	    int c1A = (color1 >> 24) & 0x000000ff;
	    int c1R = (color1 & 0x00ff0000) >> 16;
	    int c1G = (color1 & 0x0000ff00) >> 8;
	    int c1B = color1 & 0x000000ff;
	    int c2A = (color2 >> 24) & 0x000000ff;
	    int c2R = (color2 & 0x00ff0000) >> 16;
	    int c2G = (color2 & 0x0000ff00) >> 8;
	    int c2B = color2 & 0x000000ff;
	    // The cast truncates, e.g. ratio 0.25 with red 200 and 0 gives 200*0.75 + 0*0.25 = 150.
	    int a = (int) (c1A * f1 + c2A * f2);
	    int r = (int) (c1R * f1 + c2R * f2);
	    int g = (int) (c1G * f1 + c2G * f2);
	    int b = (int) (c1B * f1 + c2B * f2);
	    return a << 24 | r << 16 | g << 8 | b;
	}

	public static int decrease(int color1, int color2) {
		int c1A = (color1 >> 24) & 0x000000ff;
		int c1R = (color1 & 0x00ff0000) >> 16;
		int c1G = (color1 & 0x0000ff00) >> 8;
		int c1B = color1 & 0x000000ff;
		int c2R = (color2 & 0x00ff0000) >> 16;
		int c2G = (color2 & 0x0000ff00) >> 8;
		int c2B = color2 & 0x000000ff;
		// color1's alpha is kept and color2's alpha is ignored; each channel floors at 0, e.g.
		// 0x30 - 0x50 gives 0.
		c1R = Math.max(0, c1R-c2R); c1G = Math.max(0, c1G-c2G); c1B = Math.max(0, c1B-c2B); 
		return c1A << 24 | c1R << 16 | c1G << 8 | c1B;
	}

	public static int increase(int color1, int color2) {
		int c1A = (color1 >> 24) & 0x000000ff;
		int c1R = (color1 & 0x00ff0000) >> 16;
		int c1G = (color1 & 0x0000ff00) >> 8;
		int c1B = color1 & 0x000000ff;
		int c2R = (color2 & 0x00ff0000) >> 16;
		int c2G = (color2 & 0x0000ff00) >> 8;
		int c2B = color2 & 0x000000ff;
		// Same as decrease, but each channel caps at 255, e.g. 0xF0 + 0x20 gives 0xFF.
		c1R = Math.min(255, c1R+c2R); c1G = Math.min(255, c1G+c2G); c1B = Math.min(255, c1B+c2B); 
		return c1A << 24 | c1R << 16 | c1G << 8 | c1B;
	}
}
