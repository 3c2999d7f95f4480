// Stand-in for Google Play services (not usable here): a map that keeps what the app puts on it
// and its camera, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener clickListener;

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here, while the real map shows its my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    void click() {
        if (clickListener != null) clickListener.onMapClick(camera.target);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    /**
     * Jumps to the target at once and calls the listener and onFinish before returning, while the
     * real map animates over durationMs and finishes later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = new CameraPosition(update.target, update.zoom);
        if (cameraListener != null) cameraListener.onCameraChange(camera);
        if (callback != null) callback.onFinish();
    }
}
