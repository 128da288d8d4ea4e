package app.util;

import java.util.HashMap;

public final class ObjectMap extends HashMap {
}
