package app.coop;

/** Estado de um analógico de toque; pointerId -1 marca o analógico livre. */
public final class TouchStick {
    public int pointerId = -1;
    public float originX, originY, knobX, knobY, axisX, axisY, springFactor;
}
