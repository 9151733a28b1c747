/*
 * Parses an expression string into a tree of RequestFactory nodes by recursive descent, one method
 * per precedence level. From loosest to tightest: ternary and the logical operators in
 * parseExpression, then ^ and |, &, equality, relational, shift, additive, multiplicative, and
 * finally unary operators with literals, names, calls and indexing. Every method reads and
 * advances the shared position over source, and every peek or consume skips whitespace first. A
 * caller sets source and position and calls parseExpression; input left over after the expression
 * is not checked here. evaluateArgument is the matching helper that evaluates one call argument
 * against a value source.
 */
package unnamed;

import java.util.ArrayList;

public final class ExpressionParser
{
    /**
     * Index of the next unread character in source; every parse method leaves it just past what it
     * consumed.
     */
    public int position;
    public String source;

    // Uses the parsed argument expression if there is one, otherwise looks the bare name up in the context.
    public static OptionalDoubleValue evaluateArgument(ArrayList args, ArrayList names, int index, ValueSource context)
    {
        // args and names are parallel lists in which exactly one entry per index is non-null, as
        // built for a call in parseUnary.
        RequestFactory node = (RequestFactory) args.get(index);
        if (node != null)
            return node.create(context);
        String name = (String) names.get(index);
        double value = context.getDouble(name);
        // NaN is taken to mean the name is unknown, so a variable whose real value is NaN also
        // throws here.
        if (Double.isNaN(value))
            throw new TuneException(Utils.concatStrings("unknown identifier: ", name));
        return new OptionalDoubleValue(value);
    }

    /**
     * Returns '\0' at end of input, which matches no operator test, so every loop stops there.
     */
    public char peekChar()
    {
        skipWhitespace();
        String text = source;
        if (position < text.length())
            return text.charAt(position);
        return '\0';
    }

    public boolean consume(String text)
    {
        skipWhitespace();

        // regionMatches returns false rather than throwing when the text would run past the end,
        // so a match near the end of input is safe to try.
        if (source.regionMatches(position, text, 0, text.length()))
        {
            position += text.length();
            return true;
        }

        return false;
    }

    public String parseIdentifier()
    {
        String text = source;
        skipWhitespace();
        int start = position;

        // Accepts letters, digits, '_' and '.', so "a.b" is read as one name. Returns an empty
        // string when the next character is none of these, which is why callers check the first
        // character beforehand.
        while (position < text.length())
        {
            char ch = text.charAt(position);
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.')
                position++;
            else
                break;
        }

        return text.substring(start, position);
    }
    public RequestFactory parseAdditive()
    {
        // Each operator loop folds into the left node, making + and - left-associative: "8-3-2"
        // becomes (8-3)-2 = 3.
        RequestFactory node = parseMultiplicative();

        while (true)
        {
            if (peekIs('+'))
            {
                consume("+");
                RequestFactory right = parseMultiplicative();
                node = new BinaryExpression(node, right, 5);
            }
            else if (peekIs('-'))
            {
                consume("-");
                RequestFactory right = parseMultiplicative();
                node = new BinaryExpression(node, right, 6);
            }
            else
            {
                break;
            }
        }

        return node;
    }

    public RequestFactory parseBitAnd()
    {
        RequestFactory node = parseEquality();

        // The "&&" check keeps a logical and from being split into two bitwise ands.
        while (peekIs('&') && !peekString("&&"))
        {
            consume("&");
            RequestFactory right = parseEquality();
            node = new BinaryExpression(node, right, 14);
        }

        return node;
    }

    public RequestFactory parseBitOr()
    {
        RequestFactory node = parseBitAnd();

        // Any leading ^ chain is folded first, and each | right side absorbs the ^ chain after it,
        // so ^ binds tighter than |: "a | b ^ c" becomes a | (b ^ c).
        while (peekIs('^'))
        {
            consume("^");
            RequestFactory right = parseBitAnd();
            node = new BinaryExpression(node, right, 13);
        }
        while (peekIs('|') && !peekString("||"))
        {
            consume("|");
            RequestFactory right = parseBitAnd();
            while (peekIs('^'))
            {
                consume("^");
                RequestFactory xorRight = parseBitAnd();
                right = new BinaryExpression(right, xorRight, 13);
            }
            node = new BinaryExpression(node, right, 12);
        }
        return node;
    }

    public RequestFactory parseEquality()
    {
        RequestFactory node = parseRelational();
        while (true)
        {
            // Only the two-character forms are recognised; a single '=' is not an operator here
            // and ends the loop.
            if (peekString("=="))
            {
                consume("==");
                RequestFactory right = parseRelational();
                node = new BinaryExpression(node, right, 15);
            }
            else if (peekString("!="))
            {
                consume("!=");
                RequestFactory right = parseRelational();
                node = new BinaryExpression(node, right, 16);
            }
            else
            {
                break;
            }
        }
        return node;
    }

    public RequestFactory parseMultiplicative()
    {
        RequestFactory node = parseUnary();
        while (true)
        {
            if (peekIs('*'))
            {
                consume("*");
                RequestFactory right = parseUnary();
                node = new BinaryExpression(node, right, 7);
            }
            else if (peekIs('/'))
            {
                consume("/");
                RequestFactory right = parseUnary();
                node = new BinaryExpression(node, right, 8);
            }
            else if (peekIs('%'))
            {
                consume("%");
                RequestFactory right = parseUnary();
                node = new BinaryExpression(node, right, 9);
            }
            else
            {
                break;
            }
        }

        return node;
    }

    public RequestFactory parseExpression()
    {
        RequestFactory node = parseBitOr();
        while (true)
        {
            // && and || share one loop, but each || right side takes any following && chain, so &&
            // binds tighter: "a || b && c" becomes a || (b && c), while "a && b || c" becomes (a
            // && b) || c.
            if (peekString("&&"))
            {
                consume("&&");
                RequestFactory right = parseBitOr();
                node = new BinaryExpression(node, right, 11);
            }
            else if (peekString("||"))
            {
                consume("||");
                RequestFactory right = parseBitOr();
                while (peekString("&&"))
                {
                    consume("&&");
                    RequestFactory rhs = parseBitOr();
                    right = new BinaryExpression(right, rhs, 11);
                }
                node = new BinaryExpression(node, right, 10);
            }
            else
                break;
        }
        skipWhitespace();
        // Both branches are parsed as full expressions, so a ternary in the false branch nests to
        // the right: "a ? b : c ? d : e" becomes a ? b : (c ? d : e).
        if (consume("?"))
        {
            RequestFactory trueVal   = parseExpression();
            if (!consume(":"))
                throw new TuneException("expected ':' in ternary");
            RequestFactory falseVal  = parseExpression();
            node = new FunctionNode(node, trueVal, falseVal, 0);
        }
        return node;
    }

    public RequestFactory parseRelational()
    {
        RequestFactory node = parseShift();

        while (true)
        {
            // Two-character operators are tested before '<' and '>' so that "<=" is not consumed
            // as '<' followed by a stray '='. "<<" never reaches here because parseShift already
            // took it.
            if (peekString("<="))
            {
                consume("<=");
                RequestFactory right = parseShift();
                node = new BinaryExpression(node, right, 17);
            }
            else if (peekString(">="))
            {
                consume(">=");
                RequestFactory right = parseShift();
                node = new BinaryExpression(node, right, 0);
            }
            else if (peekIs('<'))
            {
                consume("<");
                RequestFactory right = parseShift();
                node = new BinaryExpression(node, right, 1);
            }
            else if (peekIs('>'))
            {
                consume(">");
                RequestFactory right = parseShift();
                node = new BinaryExpression(node, right, 2);
            }
            else
            {
                break;
            }
        }

        return node;
    }

    public RequestFactory parseShift()
    {
        RequestFactory node = parseAdditive();

        while (true)
        {
            if (peekString("<<"))
            {
                consume("<<");
                RequestFactory right = parseAdditive();
                node = new BinaryExpression(node, right, 3);
            }
            else if (peekString(">>"))
            {
                consume(">>");
                RequestFactory right = parseAdditive();
                node = new BinaryExpression(node, right, 4);
            }
            else
            {
                break;
            }
        }

        return node;
    }

    public boolean peekString(String text)
    {
        skipWhitespace();
        return source.regionMatches(position, text, 0, text.length());
    }
    public RequestFactory parseUnary()
    {
        skipWhitespace();

        // Prefix operators recurse, so "--x" and "-!x" work; unary plus builds no node. Unary
        // binds tighter than '*', so "-2*3" is (-2)*3.
        if (peekIs('-')) { consume("-"); return new UnaryNode(parseUnary(), 0);  }
        if (peekIs('+')) { consume("+"); return parseUnary(); }
        if (peekIs('!')) { consume("!"); return new UnaryNode(parseUnary(), 1);  }

        String t = source;
        skipWhitespace();
        char ch = peekChar();

        if (ch == '(')
        {
            consume("(");
            RequestFactory e = parseExpression();
            if (!consume(")"))
                throw new TuneException("expected ')'");
            return e;
        }

        // A number may start with a digit or with '.' followed by a digit, so ".5" is accepted but
        // a lone '.' is not.
        if (Character.isDigit(ch) || (ch == '.' && position + 1 < t.length() && Character.isDigit(t.charAt(position + 1))))
        {
            skipWhitespace();
           
            // A 0b or 0x prefix needs at least one character after it. "0x1F" parses the digits
            // "1F" in radix 16 to 31.0. If no valid digit follows the prefix, the decimal scan
            // below reads just the "0" and leaves the letter for the caller.
            if (position + 2 < t.length() && t.charAt(position) == '0' && (t.charAt(position + 1) == 'b' || t.charAt(position + 1) == 'B' || t.charAt(position + 1) == 'x' || t.charAt(position + 1) == 'X')) {
                int radix = (t.charAt(position + 1) == 'b' || t.charAt(position + 1) == 'B') ? 2 : 16;
                int s = position + 2;
                int i = s;
                while (i < t.length() && Character.digit(t.charAt(i), radix) >= 0)
                {
                    i++;
                }
                if (i > s)
                {
                    // Long.parseLong throws NumberFormatException for a value above the signed
                    // 64-bit range, such as sixteen hex digits starting with 8 or higher.
                    double v = (double) Long.parseLong(t.substring(s, i), radix);
                    position = i;
                    return new NumberNode(v, 0);
                }
                
            }
            int start = position;
            
            // The scan accepts any run of digits and dots, so "1.2.3" reaches Double.parseDouble
            // and fails there with NumberFormatException, as does an exponent with no digits, such
            // as "1e".
            while (position < t.length())
            {
                char c = t.charAt(position);
                if (Character.isDigit(c) || c == '.') position++;
                else break;
            }
            if (position < t.length() && (t.charAt(position) == 'e' || t.charAt(position) == 'E'))
            {
                position++;
                if (position < t.length() && (t.charAt(position) == '+' || t.charAt(position) == '-')) position++;
                while (position < t.length() && Character.isDigit(t.charAt(position))) position++;
            }
            String numStr = t.substring(start, position);
            double value = Double.parseDouble(numStr);
            return new NumberNode(value, 1);
        }

        if (ch == '"')
        {
            // The literal runs to the next double quote with no escape handling; a missing closing
            // quote throws with the position of the opening one.
            int end = t.indexOf('"', position + 1);
            if (end < 0)
                throw new TuneException(Utils.concatIntAndString(position, "unterminated string at "));
            t.substring(position + 1, end);
            position = end + 1;
            return new TerminalExpression(0, new OptionalDoubleValue());
        }

        if (Character.isLetter(ch) || ch == '_')
        {
            String id = parseIdentifier();
            skipWhitespace();

            if (peekChar() == '(')
            {
                consume("(");
                ArrayList<RequestFactory> args   = new ArrayList<RequestFactory>();
                ArrayList<String>    names  = new ArrayList<String>();
                skipWhitespace();
                
                if (peekChar() != ')')
                {
                    do
                    {
                        // A bare identifier followed by ',' or ')' is passed by name,
                        // otherwise parse as a normal expression arg
                        skipWhitespace();
                        // The start is saved so that a name followed by anything but ',' or ')'
                        // can be re-read as part of a full expression: "f(x, x+1)" gives names [x,
                        // null] and args [null, the x+1 tree].
                        int savePos = position;
                        String argId = (Character.isLetter(peekChar()) || peekChar() == '_') ? parseIdentifier() : null;
                        skipWhitespace();
                        char next = peekChar();
                        if (argId != null && (next == ',' || next == ')'))
                        {
                            
                            names.add(argId);
                            args.add(null);
                        }
                        else
                        {
                            // Not a bare name, parse as expression
                            position = savePos;
                            names.add(null);
                            args.add(parseExpression());
                        }
                    }
                    while (consume(","));
                }
                // An empty list "f()" skips the loop and comes straight here with both lists
                // empty.
                if (!consume(")"))
                {
                  throw new TuneException("expected ')' in call to " + id);
                }
                return new FunctionNode(id, args, names, 1);
            }

            // name[index] → indexed access: name + index expression
            if (peekChar() == '[')
            {
                consume("[");
                RequestFactory index = parseExpression();
                if (!consume("]"))
                    throw new TuneException(Utils.concat3Strings("expected ']' after ", id, "["));
                // The indexed form keeps the name and the index tree together in one node.
                return new BinaryExpression(id, index);
            }
            return new TerminalExpression(1, id);
        }

        // At end of input peekChar yields '\0', so a truncated expression such as "1 +" fails here
        // with that character in the message.
        throw new TuneException("unexpected char '" + ch + "' at " + position);
    }

    public boolean peekIs(char ch)
    {
        return peekChar() == ch;
    }

    public void skipWhitespace()
    {
        String text = source;
        while (position < text.length() && Character.isWhitespace(text.charAt(position)))
        {
            position++;
        }
    }
}
