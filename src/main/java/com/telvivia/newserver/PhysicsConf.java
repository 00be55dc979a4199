package com.telvivia.newserver;

import com.telvivia.datamodel.CarCommand;
import com.telvivia.datamodel.PlayableCar;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Deals with the car movement part of the race
 */
public class PhysicsConf {
    
    public static final double TIME = 0.1;
    
    private static ServerModel serverModel;

    public static void setServerModel(ServerModel serverModel) {
        PhysicsConf.serverModel = serverModel;
    }
    
    /**
     * Retrieves corresponding point in the map
     * 
     * @param x0 x position
     * @param y0 y position
     * @return corresponding point in the map
     */
    public static Point getPixel(double x0, double y0){
        double xPixel = ((x0 * serverModel.getWidth()) / serverModel.getWidthInMeters());
        double yPixel = ((y0 * serverModel.getHeight()) / serverModel.getHeightInMeters());
        int x = (int) Math.floor(xPixel);
        int y = (int) Math.floor(yPixel);

        //just in case . . .
        if (xPixel < 0){
            x = 0;
        }
        if (xPixel >= serverModel.getWidth()){
            x = serverModel.getWidth() - 1;
        }
        if (yPixel < 0){
            y = 0;
        }
        if (yPixel >= serverModel.getHeight()){
            y = serverModel.getHeight() - 1;
        }
        return new Point(x,y);
    }

    /**
     * Retrieves corresponding final position in the map (useful to validate it)
     * @param line line of pixels between the initial and final pixels
     * @param initialPixel
     * @param finalPixel
     * @return corresponding position in the map
     */
    public static Point getFinalPoint(List<Point> line, Point initialPixel, Point finalPixel){
        
        int[] m = serverModel.getMap();
        int width = serverModel.getWidth();
        
        Point lf = line.get(line.size()-1);
        //check if the direction is correct or not
        if (finalPixel.x == lf.x && finalPixel.y == lf.y){
            for (int i = 0; i < line.size(); i++){
                Point pixel = line.get(i);
                int position = (pixel.y * width) + pixel.x;
                if (m[position]!=1) {
                    if (i==0)
                        return initialPixel;
                    return line.get(i-1);
                }
            }
        } else {
            for (int i = line.size()-1; i > -1; i--) {
                Point pixel = line.get(i);
                int position = (pixel.y * width) + pixel.x;
                if (m[position] != 1) {
                    if (i==line.size()-1)
                        return initialPixel;
                    return line.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Calculates the corresponding initial pixel and the corresponding final pixel in the map and
     * a line of pixels connecting both pixels to see if any crash happens in the trajectory
     * 
     * @param x0 x initial position
     * @param y0 y initial position
     * @param xf x final position
     * @param yf y final position
     * @return the correct final point in the map
     */	
    public static Point validatePosition(double x0, double y0, double xf, double yf){
        
        //the map's y axis points downwards
        y0 = serverModel.getHeightInMeters() - y0;
        yf = serverModel.getHeightInMeters() - yf;

        //get the corresponding pixels from initial and final positions
        Point initialPixel = getPixel(x0, y0);
        Point finalPixel = getPixel(xf, yf);
        //get the line between the 2 pixels
        List<Point> line = getLine(initialPixel.x, initialPixel.y, finalPixel.x, finalPixel.y);
        //return the corresponding point with respect to the line found
        return getFinalPoint(line, initialPixel, finalPixel);
    }
    
    /**
     * Updates car position according to the last command received and the postion
     * in which it was @ a time window before.
     *
     * @param car     car for which to update position
     * @return true if the car crashed
     */
    private static boolean updatePosition(PlayableCar car) {
        
        double xn0, yn0, thetan0, Vn, Vn0, An, tMaxV, tUniformV, xA, yA, xV, yV, xFinal, yFinal, finalSpeed;
        //car position will change depending on the last command (or commands) received 
        //initial position >> previous position, final position >> current position (times are useful for these calculations)
        
        //when updatePosition() is called those variables are already assigned
        xn0 = car.getX();
        yn0 = car.getY();
        thetan0 = car.getCurrentOrientation();
        
        //speed changes dependending on the last command received
        Vn0 = car.getCurrentSpeed();
        An = car.getCurrentAcceleration();
        //Brake is already considered as a negative acceleration

        //TIME is a constant
        Vn = Vn0 + (An * TIME);
        
        xFinal = xn0;
        yFinal = yn0;
        finalSpeed = Vn0;

        //check speed values range.
        if (Vn <= 0){
            finalSpeed = 0;
        }
        if (Vn >= car.getTopSpeed()) {
            //calculate the time that it took acceleration to reach top speed value
            //in case of null acceleration, top speed is never reached, in fact, it never
            //changes.
            if (An == 0){
                tMaxV = 0;
            } else{
                tMaxV = (car.getTopSpeed() - Vn0) / An;
            }
            //Vn0 * tMaxV >> initial speed constant
            //An * (tMaxV^2)/2 >> accelerated speed
            xA = xn0 + (Vn0 * Math.cos(thetan0) * tMaxV) + (An * Math.cos(thetan0) * Math.pow(tMaxV, 2) / 2);
            yA = yn0 + (Vn0 * Math.sin(thetan0) * tMaxV) + (An * Math.sin(thetan0) * Math.pow(tMaxV, 2) / 2);
            tUniformV = TIME - tMaxV;
            xV = car.getTopSpeed() * Math.cos(thetan0) * tUniformV;
            yV = car.getTopSpeed() * Math.sin(thetan0) * tUniformV;
            xFinal = xA + xV;
            yFinal = yA + yV;
            finalSpeed = car.getTopSpeed();
        }
        if (Vn < car.getTopSpeed() && Vn > 0) {
            xFinal = xn0 + (Vn0 * Math.cos(thetan0) * TIME) + (An * Math.cos(thetan0) * Math.pow(TIME, 2) / 2);
            yFinal = yn0 + (Vn0 * Math.sin(thetan0) * TIME) + (An * Math.sin(thetan0) * Math.pow(TIME, 2) / 2);
            finalSpeed = Vn;
        }

        //now new position is validated (maybe it is already outside map)
        Point finalPosition = validatePosition(xn0, yn0, xFinal, yFinal);
        boolean crash = false;
        if (finalPosition != null) {
            //a crash happened: the car is placed at the last valid pixel
            double scaleX = (double)serverModel.getWidthInMeters() / serverModel.getWidth();
            double scaleY = (double)serverModel.getHeightInMeters() / serverModel.getHeight();
            //+ 0.5 * scaleX to put the point in the middle of the box
            xFinal = (finalPosition.x * scaleX) + 0.5 * scaleX;
            yFinal = serverModel.getHeightInMeters() - ((finalPosition.y * scaleY) + 0.5 * scaleY);
            finalSpeed = 0;

            crash = true;
        }

        //first let's move the car with the final position found
        synchronized (car) {
            car.setX(xFinal);
            car.setY(yFinal);
        }
        car.setCurrentSpeed(finalSpeed);
        car.setCurrentOrientation(thetan0);
       
        return crash;
    }

    /**
     * Calculates new current orientation depending on the steering of the car
     * and current and goal orientations
     * 
     * @param currentOrientation current orientation
     * @param finalOrientation goal orientation
     * @param STR steering
     * @return new current orientation 
     */
    public static double getCurrentOrientation(double currentOrientation, double finalOrientation, double STR){
    	
    	if(currentOrientation==finalOrientation)
    		return currentOrientation;

        //Absolute value between current and final orientation
        double fc = Math.abs(currentOrientation - finalOrientation);
        double cf = (2*Math.PI) - fc;
        if (currentOrientation < finalOrientation) {
            if (fc > cf) {
                STR *= -1.0;
            }
        } else {
            if (fc < cf) {
                STR *= -1.0;
            }
        }

        double newOrientation = currentOrientation + (STR * TIME);

        //makes SURE that newOrientation is in range [0, 2pi)
        if (newOrientation >= (2 * Math.PI)) {
            newOrientation -= 2*Math.PI;
        }
        else if (newOrientation < 0) {
            newOrientation += 2*Math.PI;
        }
        
        
        double diffFinalCurrent = Math.abs(finalOrientation - currentOrientation);
        if (diffFinalCurrent > Math.PI){ diffFinalCurrent = 2*Math.PI - diffFinalCurrent; }
        double diffNewCurrent = Math.abs(newOrientation - currentOrientation);
        if (diffNewCurrent > Math.PI){ diffNewCurrent = 2*Math.PI - diffNewCurrent; }


        if (STR > 0) {
            if (newOrientation > finalOrientation && diffFinalCurrent<diffNewCurrent){
                newOrientation = finalOrientation;
            }
        } else {
            if (newOrientation < finalOrientation && diffFinalCurrent<diffNewCurrent){
                newOrientation = finalOrientation;
            }
        }

        return newOrientation;
    }

    /**
     * Method to move the car once a CarCommand has been received
     *
     * @param car car that will be modified (MODIFIED)
     * @param command car command
     */
    public static boolean applyCommand(PlayableCar car, CarCommand command) {

    	boolean crash;
        //get current acceleration
        double currentAcc = car.getAcceleration();
        //get hypothetical acceleration percentage the AI wants
        double percAcc = command.getAccelerationPercentage();

        //get current brake
        double currentBrk = car.getBrake();
        //get hypothetical brake percentage the AI wants
        double percBrk = command.getBrakePercentage();

        //get the new acceleration >> get also decelerations
        double newAcc = currentAcc * percAcc / 100;
        double newBrk = currentBrk * percBrk / 100;
        newAcc -= newBrk;

        //get the steering
        double STR = car.getSteering();

        //get current orientation
        double newOrientation = getCurrentOrientation(car.getCurrentOrientation(), command.getFinalOrientation(), STR);


        //set acceleration, braking and current orientation only to the car
        car.setCurrentAcceleration(newAcc);
        car.setCurrentBrake(newBrk);
        car.setCurrentOrientation(newOrientation);

        //now we move the car taking into account acceleration, steering and orientation
        crash = updatePosition(car);
        
        //increase time in the car clock
        car.increaseTime(100);
        
        return crash;
    }
    static public List<Point> getLine(int x0, int y0, int x1, int y1) {
        List<Point> line = new ArrayList<Point>();

        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        int temp;
        if (steep) {
            temp = x0;
            x0 = y0;
            y0 = temp;
            temp = x1;
            x1 = y1;
            y1 = temp;
        }

        if (x0 > x1) {
            temp = x0;
            x0 = x1;
            x1 = temp;
            temp = y0;
            y0 = y1;
            y1 = temp;
        }
        int deltax = x1 - x0;
        int deltay = Math.abs(y1 - y0);
        int error = deltax / 2;
        int y = y0;
        int ystep;
        if (y0 < y1) {
            ystep = 1;
        } else {
            ystep = -1;
        }
        for (int x = x0; x < x1 + 1; x++) {
            if (steep) {
                line.add(new Point(y, x));
            } else {
                line.add(new Point(x, y));
            }
            error -= deltay;
            if (error < 0) {
                y += ystep;
                error += deltax;
            }
        }

        return line;
    }
}
