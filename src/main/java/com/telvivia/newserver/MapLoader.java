package com.telvivia.newserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MapLoader {
	

	private BufferedImage img;
	private int  width;
	private int  height;

	private int[] map;
    private boolean hasRead;
    
    private BufferedImage convertTo1BPP(BufferedImage src){

        BufferedImage img1BPP = new BufferedImage(src.getWidth(),src.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = (Graphics2D)img1BPP.getGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return img1BPP;
    }

    private boolean isBlackPixel(int x, int y){
        //black color
        if (img.getRGB(x, y)==0xFF000000)
            return true;
        //if colour is not black
        else
            return false;
    }
	
    /**
     * Reads map from file
     * @param fileName path to image file to read map from
     */
    public void readMap(String fileName){
        
        if(hasRead)
            throw new IllegalStateException("Map has already been read. Please create another object");
        
        //readMap() is called only once, so, in this case makes sense to make the object 
        //"unmodifiable" (after calling readMap() the object cannot be updated which could give rise 
        //to inconsistent data
        hasRead = true;

        try {
            // path to load image from
            File imageFile = new File(fileName);

            // load the image
            BufferedImage image = ImageIO.read(imageFile);
            Raster raster = image.getData();

            int[] rgb = new int[raster.getNumBands()];

            // integer 1D array to hold map (the color black represents non traversable areas; all other colors are traversable
            map = new int[image.getHeight() * image.getWidth()];
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++) {
                    raster.getPixel(x, y, rgb);
                    // this assumes the map is grayscale (barriers are black); only the first band is stored
                    map[(y * image.getWidth()) + x] = rgb[0];
                }
            height = image.getHeight();
            width = image.getWidth();

        } catch (IOException ex) {
            System.err.println("Exception when reading map from file" + fileName + "\n");
            //nothing was read, so the object may read again
            hasRead = false;
        }
    }

    
    
    /**
     * Reads map from parameter
     * @param bais stream containing the image of the map
     */
    public void readMap(ByteArrayInputStream bais) throws IOException{
        
        if (hasRead) {
            throw new IllegalStateException("Map has already been read. Please create another object");
        }
        hasRead = true;
        
        img = ImageIO.read(bais);
        if (img == null)
            throw new IOException("Unreadable map image");
        width = img.getWidth();
        height = img.getHeight();

        img = convertTo1BPP(img);

        map = new int[width * height];

        // black pixels (barriers) are marked with 1, all others stay 0
        for(int i=0;i<height;i++)
            for(int j=0;j<width;j++){
                if (isBlackPixel(j, i))
                    map[i * width + j] = 1;
            }

    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getMap() {
        return map;
    }
}
