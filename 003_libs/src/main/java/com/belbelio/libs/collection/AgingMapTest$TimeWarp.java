/*
 * Controllable AgingMap clock starting at zero; each read returns the time then adds one, and
 * advance jumps it forward.
 */
package com.belbelio.libs.collection;

class TimeWarp implements AgingMap.Clock {

    private long _time;

    TimeWarp() {
        _time = 0;
    }

    public long currentTimeMillis() {
        return _time++;
    }

    public long advance(long delta) {
        _time += delta;
        return _time;
    }

}
