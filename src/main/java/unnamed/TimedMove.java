/*
 * Moves a drawable by a fixed offset from where it stood at construction, starting after a delay
 * and easing along a sine curve; update must run repeatedly, and once time is up it snaps the
 * target to the end, stops any linked effect and unregisters.
 */
package unnamed;

public final class TimedMove
{
    public Drawable target;
    public int startX;
    public int startY;
    public int deltaX;
    public int deltaY;
    public int effectId;
    public int duration;
    public int delay;
    public long startTime;
    
    public TimedMove (int msec_delay, int msec_duration, Drawable actor, int effectId, int x, int y) 
    {
        this.delay = msec_delay;
        this.duration = msec_duration;
        
        startTime = System.currentTimeMillis();
        
        this.target = actor;
        this.effectId = effectId;
        this.startX = target.bounds.originX;
        this.startY = target.bounds.originY;
        
        this.deltaX = x;
        this.deltaY = y;
    }
    
    // Eases the target towards its destination; after the duration it snaps there and unregisters.
    public final void update() {
        int proportion;
        long ratio;
        
        // During the delay this value is at or below zero, so nothing moves; exactly equal to
        // duration still takes the easing branch.
        if ((proportion = (int)(System.currentTimeMillis() - startTime) - delay) > duration) {
            if (effectId > 0) {
                GameCanvas.effects.stopEffect(effectId);
            }
            GameCanvas.removeMove(this);
            target.bounds.originX = (short)(startX + deltaX);
            target.bounds.originY = (short)(startY + deltaY);
        }
        else if (proportion > 0) {
    
            // Maps elapsed time to 0..4194304, so 200 ms into a 400 ms move gives 2097152; the
            // sine is then divided by 65536 to scale the offsets.
            ratio = ((long)proportion << 22) / duration;
            proportion = MathUtil.sin((int)ratio);
            
            target.bounds.originX = (short)(startX + ((proportion*deltaX) / 65536));
            target.bounds.originY = (short)(startY + ((proportion*deltaY) / 65536));
        }
    }
}
