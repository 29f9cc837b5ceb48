/*
 * Launch activity that sets up screen metrics and the function module, then opens ScreenHome and
 * finishes itself.
 */
package extra.chan.audio.extrahz;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import extra.chan.audio.extrahz.screen.ScreenHome;
import extra.chan.audio.extrahz.utils.Func;
import extra.chan.audio.extrahz.utils.ResolutionHandler;

public class Main extends AppCompatActivity {

    private FrameLayout main_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        main_layout = findViewById(R.id.main_layout);

        try {
            ResolutionHandler.renew(getApplicationContext(), getWindowManager());// ui 配置初始化
            Func.init(this);// 功能模块初始化

            // A zero delay still queues the switch until after onCreate returns; if either setup
            // call throws, it is never posted and this screen stays.
            main_layout.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Main.this, ScreenHome.class);
                    startActivity(intent);
                    finish();
                }
            }, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
