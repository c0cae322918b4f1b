/**
 * Holds a camera's identifier with its frame width, height and frame rate.
 */
public class CameraStruct {
	public String camID;
	public int width;
	public int height;
	public int fps;

	public CameraStruct(String camID, int width, int height, int fps) {
		this.camID = camID;
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

}
