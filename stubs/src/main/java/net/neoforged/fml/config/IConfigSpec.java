// Stand-in for FML's IConfigSpec: a config layout that can check, correct and accept a loaded TOML config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import org.jetbrains.annotations.Nullable;

public interface IConfigSpec {
    boolean isEmpty();

    /** Whether the config holds exactly the spec's entries, each valid. */
    boolean isCorrect(CommentedConfig config);

    /** Brings the config to the spec: defaults for missing or wrong values, numbers clamped into range, unknown keys dropped, comments set. */
    void correct(CommentedConfig config);

    void acceptConfig(@Nullable ILoadedConfig config);

    /** A config as loaded from its file: saving writes it back. */
    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
