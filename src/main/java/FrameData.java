/**
 * A unit's position, facing and animation state; it declares no behaviour of its own.
 */
public abstract class FrameData {
    public byte state;
    public int x;
    public byte[] stepFrames;
    public int y;
    public boolean unmirrored;
    public byte[][] stepOffsets;
    public byte direction;
    public byte typeId;
    public int stateStep;
}
