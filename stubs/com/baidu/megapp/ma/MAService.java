// Stand-in for the plug-in host's service base: on a device the
// host runs plug-in services through it; here it is a plain android.app.Service.
package com.baidu.megapp.ma;

import android.app.Service;

public abstract class MAService extends Service {
}
