/*
 * Holds one stroke's points in order; PathData reads and appends to mPoints directly.
 */
package com.zalrevio.plugin.signpad;

import java.util.ArrayList;
import java.util.List;

public class SerPath {


    public List<SerPoint> mPoints = new ArrayList<>();


    public List<SerPoint> getPoints() {
        return  mPoints;
    }

    public void setPoints(List<SerPoint> points) {
        this.mPoints = points;
    }
}
