package unnamed;

public abstract class GeneratedMessageBuilder implements Cloneable {
    public final k70 defaultInstance;
    public k70 message;

    public GeneratedMessageBuilder(k70 template) {
        this.defaultInstance = template;

        if (template.h()) {
            DatabaseMapper.throwIllegalArgument("Default instance must be immutable.");
            throw null;
        }

        this.message = (k70) template.j(4);
    }

    public final k70 build() {
        if (this.message.h()) {
            this.message.getClass();
            MessageInfoCache.INSTANCE.infoFor(this.message.getClass()).seal(this.message);
            this.message.e();
        }
        final k70 result = this.message;
        result.getClass();
        if (!k70.i(result, true)) {
            throw new IncompleteMessageException();
        }
        return result;
    }

    public final void ensureMutable() {
        if (!this.message.h()) {
            final k70 newInstance = (k70) this.defaultInstance.j(4);
            final k70 current = this.message;
            MessageInfoCache.INSTANCE.infoFor(newInstance.getClass()).merge(newInstance, current);
            this.message = newInstance;
        }
    }

    @Override
    public final Object clone() {
        final GeneratedMessageBuilder result = (GeneratedMessageBuilder) this.defaultInstance.j(5);

        if (this.message.h()) {
            this.message.getClass();
            MessageInfoCache.INSTANCE.infoFor(this.message.getClass()).seal(this.message);
            this.message.e();
        }

        result.message = this.message;
        return result;
    }
}
