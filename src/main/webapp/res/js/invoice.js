/* Printed transaction documents: helpers the printouts call (InvoicePrinter and its pages). Needs jQuery. */

/* The digits of a value (the offline authenticity key keeps the digits of its hash, as the server's key does). */
function filter(v) {
    return String(v == null ? '' : v).replace(/[^0-9]/g, '');
}

/* Items table of a POS (line printer) printout: each item's name goes on its own full-width row above its
   figures, so that the numbers fit the narrow paper. */
function transposetableSalesitems(id) {
    var table = $('#' + id);
    if (table.length == 0 || table.attr('transposed') == '1') return;
    table.attr('transposed', '1');
    var first = table.find('td.name_desc').first();
    if (first.length == 0) return;
    var nameIndex = first.parent().children().index(first);
    var head = table.find('tr').first();
    var cols = head.children().length;
    if (head.find('td.name_desc').length == 0) head.children().eq(nameIndex).remove();
    table.find('td.name_desc').each(function () {
        var name = $(this), row = name.parent();
        $('<tr class="itemnamerow"></tr>').append(name.attr('colspan', cols)).insertBefore(row);
    });
}
