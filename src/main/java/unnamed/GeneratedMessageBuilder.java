/*
 * Base builder that keeps a template k70 and a working instance obtained from it with j(4). build
 * and clone run the same step when h() is true on the instance. copyOnWrite replaces an instance
 * for which h() is false with a fresh object merged from it.
 */
package unnamed;

public abstract class GeneratedMessageBuilder implements Cloneable {
    public final k70 defaultInstance;
    public k70 instance;

    public GeneratedMessageBuilder(k70 template) {
        this.defaultInstance = template;

        // A template for which h() returns true is rejected; throw null is reached only if the
        // helper returns.
        if (template.h()) {
            DatabaseMapper.throwIllegalArgument("Default instance must be immutable.");
            throw null;
        }

        this.instance = (k70) template.j(4);
    }

    public final k70 build() {
        if (this.instance.h()) {
            this.instance.getClass();
            MessageInfoCache.INSTANCE.infoFor(this.instance.getClass()).clearField(this.instance);
            this.instance.e();
        }
        final k70 result = this.instance;
        result.getClass();
        // build throws IncompleteMessageException when k70.i(result, true) is false.
        if (!k70.i(result, true)) {
            throw new IncompleteMessageException();
        }
        return result;
    }

    public final void copyOnWrite() {
        if (!this.instance.h()) {
            final k70 newInstance = (k70) this.defaultInstance.j(4);
            final k70 current = this.instance;
            // Fields of the current instance are merged into the fresh object, which then replaces
            // it.
            MessageInfoCache.INSTANCE.infoFor(newInstance.getClass()).mergeFrom(newInstance, current);
            this.instance = newInstance;
        }
    }

    @Override
    public final Object clone() {
        final GeneratedMessageBuilder result = (GeneratedMessageBuilder) this.defaultInstance.j(5);

        if (this.instance.h()) {
            this.instance.getClass();
            MessageInfoCache.INSTANCE.infoFor(this.instance.getClass()).clearField(this.instance);
            this.instance.e();
        }

        // The new builder shares this builder's instance object instead of copying it.
        result.instance = this.instance;
        return result;
    }
}
