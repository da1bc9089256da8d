/**
 * A plain holder of per-animation fields that declares no behaviour of its own.
 */
public abstract class FrameData {
    public byte state;
    public int frameIndex;
    public byte[] payload;
    public int frameCount;
    public boolean looping;
    public byte[][] frameData;
    public byte direction;
    public byte priority;
    public int duration;
}
