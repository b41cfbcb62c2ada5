/*
 * Records signature strokes as point lists and rebuilds them as drawable paths. lineStart opens a
 * current stroke, lineMove appends to it, and lineEnd adds the final point and commits the stroke
 * to the list, so lineMove and lineEnd need a prior lineStart. transfer turns each committed
 * stroke into a DrawPath with a smoothed path and a fixed black 5 pixel paint. changeXY passes
 * every stored point through SerPoint.changePoint.
 */
package com.zalrevio.plugin.signpad;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class PathData {

    private List<SerPath> mSerPaths = new ArrayList<>();
    
    /**
     * Stroke being recorded; null until the first lineStart, and replaced without being committed
     * by the next lineStart if lineEnd never ran for it.
     */
    private SerPath mCurPath;

    public void lineStart(float x, float y) {
        mCurPath = new SerPath();
        mCurPath.mPoints.add(new SerPoint(x, y));
    }

    public void lineMove(float x, float y) {
        mCurPath.mPoints.add(new SerPoint(x, y));
    }

    public void lineEnd(float x, float y, int color) {
        mCurPath.mPoints.add(new SerPoint(x, y));
        mSerPaths.add(mCurPath);
    }
    
    /**
     * Drops the most recently committed stroke; does nothing when none is stored.
     */
    public void removeSerPaths(){
        if(mSerPaths != null && mSerPaths.size()>0){
            mSerPaths.remove(mSerPaths.size()-1);
        }
    }

    /**
     * Returns the live list, so callers such as SignPadView.clear change this object's strokes
     * directly.
     */
    public List<SerPath> getSerPaths() {
        return mSerPaths;
    }

    public void setSerPaths(List<SerPath> serPaths) {
        this.mSerPaths = serPaths;
    }

    public List<DrawPath> transfer(){
        List<DrawPath> pathList = new ArrayList<>();
        for (SerPath serPath : mSerPaths) {
            Paint paint = transferPaint(serPath);
            Path path = transferPath(serPath);
            pathList.add(new DrawPath(path,paint));
        }
        return pathList;
    }

    /**
     * Each middle point's predecessor is the control point of a quadratic curve that ends halfway
     * to it, and a straight line finishes at the last point. With points (0,0), (10,0), (10,10):
     * moveTo (0,0), quadTo control (0,0) ending at (5,0), then lineTo (10,10). A stroke of fewer
     * than three points yields an empty path.
     */
    private Path transferPath(SerPath serPath){
        Path path=new Path();

        int length=serPath.mPoints.size();
        if(length<3){
            return path;
        }
        SerPoint startPoint = serPath.mPoints.get(0);

        path.moveTo(startPoint.getX(),startPoint.getY());
        float lastX=startPoint.getX();
        float lastY=startPoint.getY();
        for (int i = 1; i < length-1; i++) {
            SerPoint point = serPath.mPoints.get(i);
            float centerX=(lastX+point.getX())/2;
            float centerY=(lastY+point.getY())/2;
            path.quadTo(lastX,lastY,centerX,centerY);
            lastX=point.getX();
            lastY=point.getY();
        }
        SerPoint lastPoint = serPath.mPoints.get(length-1);
        path.lineTo(lastPoint.getX(),lastPoint.getY());
        return path;
    }

    private Paint transferPaint(SerPath serPath ){
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
        paint.setColor(Color.BLACK);

        return paint;

    }

    public void changeXY(int left,int top,int width,boolean isHorizontal) {
        for (SerPath serPath : mSerPaths) {
            for (SerPoint point : serPath.getPoints()) {
                point.changePoint(left,top,width,isHorizontal);
            }
        }
    }
}
