/*
 * Model form of a GraphQL directive use: a name with a list of arguments, converted to and from
 * graphql-java's Directive. Arguments can be looked up by name, and inject builds one GqlArgument
 * per source argument.
 */
package com.zallador.apigateway.api.model.graphql;

import graphql.language.Argument;
import graphql.language.Directive;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class GqlDirective extends GqlAbstractNode implements GqlNamedNode {

    private static final long serialVersionUID = 824885303675484623L;

    @ApiModelProperty("Name of the directive")
    private String name;

    @ApiModelProperty("List of arguments")
    private List<GqlArgument> arguments = new ArrayList<>();

    public GqlDirective() {
    }

    public GqlDirective(String name, List<GqlArgument> arguments) {
        this.name = name;
        // Keeps the caller's list itself, so later changes through either reference are shared.
        this.arguments = arguments;
    }

    public GqlDirective(String name, List<GqlArgument> arguments, List<GqlComment> comments) {
        super(comments);
        this.name = name;
        // Unlike the two-argument constructor, this one copies the elements into the field's own
        // list.
        this.arguments.addAll(arguments);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GqlArgument> getArguments() {
        return arguments;
    }

    public void setArguments(List<GqlArgument> arguments) {
        this.arguments = arguments;
    }

    /**
     * Returns the first argument whose name equals the given one, or null when none matches.
     */
    public GqlArgument getArgument(String argumentName) {
        Optional<GqlArgument> optional = arguments.stream().filter(arg -> arg.getName().equals(argumentName)).findFirst();
        return optional.orElse(null);
    }

    @Override
    public String toString() {
        return "GqlDirective{" +
                "name='" + name + '\'' +
                ", arguments=" + arguments +
                '}';
    }

    @Override
    public Directive eject(GqlModelEjector.Options options) {
        // Each argument ejects in order to a graphql-java Argument.
        List<Argument> outArguments = arguments.stream().map(argument -> argument.eject(options)).collect(Collectors.toList());

        return Directive.newDirective()
            .name(name)
            .arguments(outArguments)
            .comments(ejectComments(options))
            .build();
    }

    @Override
    public void inject(Object object) {
        if (!(object instanceof Directive)) return;
        Directive guest = (Directive) object;
        setName(guest.getName());
        injectComments(guest);
        // Arguments are appended to the list already held, not substituted for it.
        guest.getArguments().forEach(argument -> {
            GqlArgument gqlArgument = new GqlArgument();
            gqlArgument.inject(argument);
            arguments.add(gqlArgument);
        });
    }
}
