/*
 * Empty subclass of AppCompatActivity that adds no behaviour of its own.
 */
package galtetia.batterychargealertmanagement;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
