package cc.mibevo.dashforge;

import unnamed.ForgeBaseActivity;

public class DeviceInfoActivity extends ForgeBaseActivity {
}
