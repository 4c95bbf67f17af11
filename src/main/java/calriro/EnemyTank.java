package calriro;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy tank. It roams inside its bounds, turns when something stops it and now and then at
 * random, and fires at its target once it is lined up with it within range.
 */
public final class EnemyTank extends Tank {

    /** The pickup it may drop and the chance in percent. */
    byte dropType;
    int dropChance;
    /** The spawner it counts against. */
    int spawnIndex;
    private Tank target;

    private EnemyTank(String spritePath, String imagePath) {
        super(spritePath, imagePath);
    }

    /** Type 0 is the tutorial's target, which neither moves nor fires. */
    public static EnemyTank create(byte type) {
        EnemyTank tank;
        switch (type) {
            case 0:
                tank = new EnemyTank("/tank/enemyTank1.sprite", "/tank/enemyTank1.png");
                tank.init(80, 0, 0, 1, 1, 50);
                break;
            case 2:
                tank = new EnemyTank("/tank/enemyTank2.sprite", "/tank/enemyTank2.png");
                tank.init(120, 2, 160, 2, 3, 80);
                break;
            case 3:
                tank = new EnemyTank("/tank/enemyTank3.sprite", "/tank/enemyTank3.png");
                tank.init(200, 3, 150, 2, 4, 120);
                break;
            default:
                tank = new EnemyTank("/tank/enemyTank1.sprite", "/tank/enemyTank1.png");
                tank.init(80, 2, 150, 1, 1, 50);
                break;
        }
        tank.weapon = new Weapon(3, 12, 40);
        tank.setAction(DRIVE);
        return tank;
    }

    private void init(int hp, int tankSpeed, int sight, int tankPower, int bulletType, int worth) {
        maxHealth = hp;
        health = hp;
        speed = tankSpeed;
        range = sight;
        power = tankPower;
        setType((byte) bulletType);
        exp = worth;
    }

    public final void setTarget(Tank tank) {
        target = tank;
    }

    public final void update() {
        if (isDead()) {
            return;
        }
        if (!moving || GraphicsUtil.randomAbs() % 40 == 0) {
            setDirection((byte) -(1 + GraphicsUtil.randomAbs() % 4));
            moving = true;
        }
        if (target != null && target.visible) {
            int dx = target.x - x;
            int dy = target.y - y;
            if (Math.abs(dx) < width / 2 && Math.abs(dy) < range) {
                setDirection(dy < 0 ? (byte) -1 : (byte) -2);
                fire();
            } else if (Math.abs(dy) < height / 2 && Math.abs(dx) < range) {
                setDirection(dx < 0 ? (byte) -3 : (byte) -4);
                fire();
            }
        }
        move();
    }

    public final void paint(Graphics g) {
        if (visible) {
            drawAt(g, x - map.camera.x, y - map.camera.y);
        }
    }
}
