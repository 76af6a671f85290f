/*
 * Rotates a view about its centre with a Camera, moving the angle linearly with the interpolated
 * time and shifting the view along z. initialize records the centre and creates the Camera, and
 * applyTransformation uses both on every frame, so initialize must run first.
 */
package com.tellalix.mvolveapphybrid;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view from fromDegrees to toDegrees around its vertical centre line (yAxis) or its
 * horizontal one, pushed depthZ away: further as it turns when reverse, closer otherwise.
 */
public class Rotate3dAnimation extends Animation {

	private final float _fromDegrees;
	private final float _toDegrees;
	private final int _depthZ;
	private final boolean _reverse;
	private final boolean _yAxis;
	private float _centerX;
	private float _centerY;
	private Camera _camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, int depthZ, boolean reverse, boolean yAxis) {
		_fromDegrees = fromDegrees;
		_toDegrees = toDegrees;
		_depthZ = depthZ;
		_reverse = reverse;
		_yAxis = yAxis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		_centerX = width / 2.0f;
		_centerY = height / 2.0f;
		_camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = _fromDegrees + (_toDegrees - _fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		_camera.save();
		// With depthZ 300 at time 0.25, the z offset is 75 when reverse and 225 otherwise, so
		// reverse moves from 0 to depthZ and the other case from depthZ to 0.
		_camera.translate(0.0f, 0.0f, _depthZ * (_reverse ? interpolatedTime : 1.0f - interpolatedTime));
		if (_yAxis) {
			_camera.rotateY(degrees);
		} else {
			_camera.rotateX(degrees);
		}
		_camera.getMatrix(matrix);
		// restore undoes this frame's translate and rotate, so frames do not pile up on the
		// camera.
		_camera.restore();
		// The camera turns about the origin; shifting the centre there first and back afterwards
		// makes the view turn about its own centre.
		matrix.preTranslate(-_centerX, -_centerY);
		matrix.postTranslate(_centerX, _centerY);
	}
}
