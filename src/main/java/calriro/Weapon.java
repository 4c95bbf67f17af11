package calriro;

/**
 * A tank's magazine. Each shot waits chargeTime frames before the next; the last round starts a
 * reload of reloadTime frames that fills it again.
 */
public final class Weapon {

    int ammo;
    boolean reloading;
    boolean charging;
    private int capacity;
    private int chargeTime;
    private int reloadTime;
    private int timer;

    public Weapon(int capacity, int chargeTime, int reloadTime) {
        this.capacity = capacity;
        this.chargeTime = chargeTime;
        this.reloadTime = reloadTime;
        ammo = capacity;
    }

    public final boolean isReady() {
        return !reloading && !charging;
    }

    public final void shoot() {
        ammo--;
        if (ammo <= 0) {
            reloading = true;
            timer = reloadTime;
        } else {
            charging = true;
            timer = chargeTime;
        }
    }

    /** Runs the wait down one frame. */
    public final void update() {
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                if (reloading) {
                    ammo = capacity;
                }
                reloading = false;
                charging = false;
            }
        }
    }
}
