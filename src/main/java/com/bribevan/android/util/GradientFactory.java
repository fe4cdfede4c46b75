package com.bribevan.android.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.ArrayList;
import java.util.List;

/**
 * Gradient Factory builds a gradient drawable.
 */
public class GradientFactory {
	private List<Integer> colorList;		// list of colors (add via addColor())
	private List<Float> locations;			// each color's location (add via addColor())
	private GradientType type;				// linear || radial || etc...
	/**
	 * -1 means unset; the radial shader then fills the values from the drawable size on its first
	 * resize.
	 */
	private float radius = -1;
	private float radiusX = -1;
	private float radiusY = -1;
	
	public static enum GradientType {
		LINEAR_GRADIENT,
		RADIAL_GRADIENT
	};
	
	public static GradientFactory LinearGradient() {
		GradientFactory gf = new GradientFactory();
		gf.setGradientType(GradientType.LINEAR_GRADIENT);
		return gf;
	}
	
	/**
	 * The radius, x and y arguments are not stored; centre and radius still come from the drawable
	 * bounds.
	 */
	public static GradientFactory RadialGradient(int radius, int x, int y) {
		GradientFactory gf = new GradientFactory();
		gf.setGradientType(GradientType.RADIAL_GRADIENT);
		return gf;
	}
	
	/**
	 * Class constructor.
	 */
	public GradientFactory() {
		colorList = new ArrayList<Integer>();
		locations = new ArrayList<Float>();
	}
	
	/**
	 * Sets the type of gradient to be applied
	 * @param type Defined in GradientType enum
	 * @return The current object
	 */
	public GradientFactory setGradientType(GradientType type) {
		this.type = type;
		return this;
	}
	
	/**
	 * Appends a color at a particular location in the gradient.
	 * @param color Color in hex, format "#FF00AA"
	 * @param location Where this color will appear (0, 1.0)
	 * @return The current object
	 */
	public GradientFactory addColor(String color, float location) {
		// Color.parseColor throws IllegalArgumentException on an unknown string. Colors and
		// locations are added in pairs so both lists keep the same length.
		colorList.add(Color.parseColor(color));
		locations.add(location);
		return this;
	}
	
	/**
	 * Appends a color at a particular location in the gradient.
	 * @param alpha Ranges from 0 to 255
	 * @param red Ranges from 0 to 255
	 * @param green Ranges from 0 to 255
	 * @param blue Ranges from 0 to 255
	 * @param location Where this color will appear (0, 1.0)
	 * @return The current object
	 */
	public GradientFactory addColor(int alpha, int red, int green, int blue, float location) {
		colorList.add(Color.argb(alpha, red, green, blue));
		locations.add(location);
		return this;
	}
	
	/**
	 * Clears the current gradient stack
	 * @return The current object
	 */
	public GradientFactory reset() {
		colorList.clear();
		locations.clear();
		return this;
	}
	
	/**
	 * Creates the gradient as a Drawable and not applies it to the view
	 * @return The PaintDrawable containing the current gradient, if provided
	 */
	public PaintDrawable build() {
		// copy colors and positions to iterable arrays
		final int colors[] = new int[colorList.size()];
		for (int i=0; i<colorList.size(); i++)
			colors[i] = colorList.get(i);
		// Both arrays must be the same length for the gradient constructors, with at least two
		// colors.
		final float pos[] = new float[locations.size()];
		for (int i=0; i<locations.size(); i++)
			pos[i] = locations.get(i);
		
		// create a rectangular paint drawable
		PaintDrawable p = new PaintDrawable();
		p.setShape(new RectShape());
		
		if (type == GradientType.LINEAR_GRADIENT) {	
			// shader sized to the drawable's bounds
			p.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
			    public Shader resize(int width, int height) {
					// Runs from the top-left to the bottom-right corner, so the gradient is
					// diagonal.
					return new LinearGradient(0, 0, width, height, colors, pos, Shader.TileMode.REPEAT);
			    }
			});
		} else if (type == GradientType.RADIAL_GRADIENT) {
			// shader sized to the drawable's bounds
			p.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
			    public Shader resize(int width, int height) {
					// Once set, these fields persist, so later resizes keep the first size.
					// Example: 200x100 gives radius 200 centred at (100, 50).
					if (radius < 0)
						radius = Math.max(width, height);
					if (radiusX < 0)
						radiusX = width/2;
					if (radiusY < 0)
						radiusY = height/2;
					return new RadialGradient(radiusX, radiusY, radius, colors, pos, Shader.TileMode.REPEAT);
			    }
			});
		}
		// With no type set, the drawable has no shader.
		return p;
	}
}
